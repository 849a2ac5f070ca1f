/*
 * Asks the call's terminal to let this device rejoin a conversation over a short-lived TCP
 * connection. For a callee, the conversation id, TCP port and terminal id come from the global
 * call details; for a caller, they come from the connected call's reserve response. rejoin packs a
 * mini header and the conversation id into a 14-byte little-endian buffer and resolves the
 * terminal to an address. It then sends the buffer, reads one reply byte and closes the socket,
 * and only a reply of 200 counts as approval.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RejoinRequest {
	
	private final CallRole callRole;
	
	private static final String logTag = RejoinRequest.class.getName ();
	
	/**
	 * The mini header plus the 8-byte conversation id must fit in this size, which leaves at most
	 * 6 bytes for the header.
	 */
	private static final int length = 14;

	public RejoinRequest(CallRole callRole) {
		this.callRole = callRole;
	}

	public boolean rejoin () {
		boolean returnValue = false;
		UdpDetails connectedCallDetails = ServerHub_v2.getConnectedCallDetails();
		long conversationId;
		int tcpPort;
		String terminalId;
		if(callRole == CallRole.Callee) {
			conversationId = ServerHub.callDetails.sessionId;
			Session.logMessage(logTag, "conversationId: " + ServerHub.callDetails.sessionId);
			tcpPort = ServerHub.callDetails.getTcpPort();
			terminalId = ServerHub.callDetails.terminalId;
			}
		else{
			INodeReserveResponse nodeReserveResponse = connectedCallDetails.getReserveResponse();
			conversationId = nodeReserveResponse.getConversationId ();
			tcpPort = nodeReserveResponse.getTcpPort();
			terminalId = nodeReserveResponse.getTerminalIdOfCallee();
			}
		ByteBuffer requestData = ByteBuffer.allocate(length).order (ByteOrder.LITTLE_ENDIAN);
		// The header value tells the roles apart: 13 for a caller, 14 for a callee.
		MiniHeader miniHeader = new MiniHeader(callRole == CallRole.Caller ? 13 : 14);
		requestData.put(miniHeader.data);
		requestData.putLong(conversationId);
		byte[] ip = null;
		String ipString = "";
		// A terminal id that is already an IP address is used as raw bytes. Otherwise it is
		// resolved with the domain suffix appended, and the lookup result is also stored as the
		// UDP address.
		if (DNSHelper.isIpAddress (terminalId)) {
			ip = DNSHelper.stringToIpAddressBytes (terminalId);
			ServerHub.callDetails.SetUDPIP (terminalId);
			}
		else {
			ipString = DNSHelper.ipFromFqdn (terminalId + DNSHelper.domainSuffix);
			ServerHub.callDetails.SetUDPIP (DNSHelper.ipFromFqdn (terminalId + DNSHelper.domainSuffix));
			// If the first lookup returns nothing, it is retried once after a 2-second pause; an
			// interrupt cuts the pause short and restores the interrupt flag.
			if(Strings.isNullOrEmpty (ipString)) {
				Session.logMessage(logTag, "Error looking up DNS.  Giving another pause to allow the network to return");
				try {
					Thread.sleep (2000);
					}
				catch (InterruptedException e) {
					Thread.currentThread ().interrupt ();
					}
				ipString = DNSHelper.ipFromFqdn (terminalId + DNSHelper.domainSuffix);
				ServerHub.callDetails.SetUDPIP (DNSHelper.ipFromFqdn (terminalId + DNSHelper.domainSuffix));
				}
			}
		try {
			TCPSocket rejoinSocket;
			// The resolved string is preferred, and the byte address is used only when that string
			// is empty.
			if (Strings.isNullOrEmpty (ipString))
				rejoinSocket = new TCPSocket(ip, tcpPort);
			else
				rejoinSocket = new TCPSocket(ipString, tcpPort);
			byte response;
			try {
				rejoinSocket.Send(requestData.array());
				
				response = rejoinSocket.ReadByte();
			}
			finally {
				// The socket is closed before the reply is inspected, even if sending or reading
				// throws.
				rejoinSocket.Close();
			}
			
			if (response == (byte)200) {
				Session.logMessage(logTag, "Rejoin approved. response: " + response + " after connecting on ip " + ip + "(" + ipString + ")" + " and port " + tcpPort);
				returnValue = true;
				} //end if
			else {
				Session.logMessage(logTag, "Rejoin rejected. response: " + response + " after connecting on ip " + ip+ "(" + ipString + ")" + " and port " + tcpPort);
				returnValue = false;
			} //end else
		} //end try
		catch(Exception ex) {
			// Any exception from connecting, sending or reading is logged with its stack trace,
			// and the method then returns false.
			Session.logMessage(logTag, "Exception thrown while sending rejoin request: " + ex.toString() + "\n");
			for (int stackTraceIndex = 0; stackTraceIndex < ex.getStackTrace().length; stackTraceIndex ++) {
				Session.logMessage(logTag, ex.getStackTrace()[stackTraceIndex].toString());
			} //end for
			Session.logMessage(logTag, "Rejoin rejected after exception");
			returnValue = false;
		} //end catch
		return returnValue;
	} //end rejoin
} //end RejoinRequest
