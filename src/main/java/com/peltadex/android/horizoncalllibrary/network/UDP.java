package com.peltadex.android.horizoncalllibrary.network;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * The voice media socket of a call. Every datagram goes to the relay at ip:port: first the 2-byte
 * init packet {call index, 0 caller | 1 callee}, then Speex voice packets (under 229 bytes, under 9
 * = silence) and meta packets of exactly MetaPacketLength (229) bytes whose byte 0 is a MetaCommand
 * and the rest zero. Datagrams from any sender are received. Errors are logged, not thrown, so a
 * call in progress carries on.
 */
public class UDP
{
	private static final String logTag = UDP.class.getName();
	public static final int MetaPacketLength = 229;

	private DatagramSocket socket;
	private InetAddress address;
	private final int port;
	private long packetCountIn;
	private long packetCountOut;

	/**
	 * timeout is how many ms RecievePacket waits for a datagram.
	 */
	public UDP(String ip, int port, int timeout)
	{
		this.port = port;
		try
		{
			address = InetAddress.getByName(ip);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "Unable to open UDP socket to " + ip + ":" + port, ex);
		}
	}

	public void SendPacket(byte[] data, int length)
	{
		if (socket == null)
		{
			return;
		}
		try
		{
			socket.send(new DatagramPacket(data, length, address, port));
			packetCountOut++;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "SendPacket failed", ex);
		}
	}

	public void SendMetaPacket(int command)
	{
		byte[] meta = new byte[MetaPacketLength];
		meta[0] = (byte) command;
		SendPacket(meta, meta.length);
	}

	/**
	 * Returns the next datagram (at most size bytes), or null when none arrived within the timeout.
	 */
	public DatagramPacket RecievePacket(int size)
	{
		if (socket == null)
		{
			return null;
		}
		DatagramPacket packet = new DatagramPacket(new byte[size], size);
		try
		{
			socket.receive(packet);
			packetCountIn++;
			return packet;
		}
		catch (SocketTimeoutException ex)
		{
			return null;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "RecievePacket failed", ex);
			return null;
		}
	}

	public long GetPacketCountIn()
	{
		return packetCountIn;
	}

	public long GetPacketCountOut()
	{
		return packetCountOut;
	}

	public void Close()
	{
		if (socket != null)
		{
			socket.close();
		}
	}
}
