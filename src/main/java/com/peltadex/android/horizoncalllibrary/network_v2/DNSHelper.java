/*
 * Turns node numbers and host labels into IPv4 address strings through the platform resolver, and
 * converts dotted IPv4 strings into four-byte form. Every lookup goes through ipFromFqdn, which
 * falls back to Session.DefaultIPAddress when resolution fails, so callers get a string instead of
 * an exception. domainSuffix is static mutable state read on each lookup.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSHelper
{
	private final static String logTag = DNSHelper.class.getName();
	/**
	 * Appended to node names before lookup; setDomainSuffix changes it for every later lookup in
	 * the process.
	 */
	public static String domainSuffix = ".nodes.example";

	public static void setDomainSuffix(String nsDomainSuffix)
	{
		DNSHelper.domainSuffix = nsDomainSuffix;
	}
	/**
	 * Node 7 resolves the name "node7" followed by the suffix.
	 */
	public static String ipFromNodeId(long nodeId)
	{
		String fqdn = "node" + nodeId + DNSHelper.domainSuffix;
		return DNSHelper.ipFromFqdn(fqdn);
	}

	/**
	 * Like ipFromNodeId with "b" after the number, so node 7 resolves "node7b" followed by the
	 * suffix.
	 */
	public static String failoverIpFromNodeId(long nodeId)
	{
		String fqdn = "node" + nodeId + "b" + DNSHelper.domainSuffix;
		return DNSHelper.ipFromFqdn(fqdn);
	}

	/**
	 * On UnknownHostException the default address is returned, and the exception and each of its
	 * stack frames are logged.
	 */
	public static String ipFromFqdn(String fqdn)
	{
		String hostAddress = Session.DefaultIPAddress;
		try
		{
			final InetAddress inetAddress = InetAddress.getByName(fqdn);
			hostAddress = inetAddress.getHostAddress();
			Session.logMessage(DNSHelper.logTag, "Resolved host address " + hostAddress + " from fqdn " + fqdn);
		}
		catch (UnknownHostException ex)
		{
			Session.logMessage(DNSHelper.logTag, "ERROR resolving DNS for fqdn " + fqdn, ex);
			for(int i = 0; i < ex.getStackTrace().length; i++)
			{
				Session.logMessage(DNSHelper.logTag, ex.getStackTrace()[i].toString());
			}
		}
		return hostAddress;
	}
	/**
	 * Appends the domain suffix itself, so it expects the bare label; returns null unless the
	 * resolved string has at least four dot-separated parts.
	 */
	public static byte[] ipFromFqdnAsBytes(String fqdn)
	{
		byte[] bs = null;
		
		Session.logMessage(DNSHelper.logTag, "ipFromFqdnAsBytes: Resolving FQDN " + fqdn);
		
		String ipAddress = DNSHelper.ipFromFqdn(fqdn + DNSHelper.domainSuffix);
		
		Session.logMessage(DNSHelper.logTag, "ipFromFqdnAsBytes: Resolved FQDN to " + ipAddress);
		
		if (ipAddress != null)
		{
			String[] ipAddressParts = ipAddress.split("\\.");
			if (ipAddressParts != null)
			{
				if (ipAddressParts.length >= 4)
				{
					bs = DNSHelper.stringToIpAddressBytes(ipAddress);
				}
			}
		}
		return bs;		
	}
	/**
	 * Needs at least four dot-separated decimal parts. Values above 127 wrap into negative bytes
	 * with the same bits, so 200 becomes -56; a non-numeric part throws NumberFormatException and
	 * fewer than four parts throw ArrayIndexOutOfBoundsException.
	 */
	public static byte[] stringToIpAddressBytes(String ipAddressPartsConcatenated)
	{
		String[] ipAddressParts = ipAddressPartsConcatenated.split("\\.");

		byte[] ipAddressBytes = new byte[] { (byte)Integer.parseInt(ipAddressParts[0]), (byte)Integer.parseInt(ipAddressParts[1]), (byte)Integer.parseInt(ipAddressParts[2]), (byte)Integer.parseInt(ipAddressParts[3])};
		return ipAddressBytes;
	}
	public static boolean isIpAddress(final String ipAddress)
	{
		boolean isIp = false;
		if(!Strings.isNullOrEmpty(ipAddress))
		{
        	String[] ipaddressParts = ipAddress.split("\\.");
        	if(ipaddressParts.length >= 4)
        	{
        		int i = 0;
        		while(i < 4)
        		{
        			String octet = ipaddressParts[i];
        			try
        			{
        				int oct = Integer.parseInt(octet);
        				if(oct > 255 || oct < 0)
        				{
        					break;
        				}
        			}
        			catch(NumberFormatException nfe)
        			{
        				break;
        			}
        			i++;
        		}
        		if(i == 4)
        		{
        			isIp = true;
        		}
        	}
		}
		return isIp;
	}
}
