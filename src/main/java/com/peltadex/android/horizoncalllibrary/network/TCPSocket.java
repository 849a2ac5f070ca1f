package com.peltadex.android.horizoncalllibrary.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A plain (not TLS) blocking TCP connection to a node, voice server or router. The constructor
 * connects, trying the failover address when the first one fails. Receive reads exactly the bytes
 * asked for or throws (SocketTimeoutException after the timeout in ms, 0 = wait forever;
 * EOFException when the peer closes). The byte counts of both directions are kept for charging.
 * SendPingByte writes the single byte 0x00.
 */
public class TCPSocket
{
	/**
	 * Milliseconds to wait for the bytes of one Receive or ReadByte.
	 */
	public static int ReceiveTimeout = 15000;
	/**
	 * Milliseconds to wait for a connection.
	 */
	public static int ConnectionTimeout = 10000;

	protected static final byte PingByte = 0x00;

	private Socket socket;
	private PushbackInputStream input;
	private OutputStream output;
	private long byteCountIn;
	private long byteCountOut;

	public TCPSocket(String ip, int port) throws IOException
	{
		this(ip, null, port, ConnectionTimeout);
	}

	public TCPSocket(String ip, String failoverIp, int port) throws IOException
	{
		this(ip, failoverIp, port, ConnectionTimeout);
	}

	public TCPSocket(String ip, int port, int connectionTimeout) throws IOException
	{
		this(ip, null, port, connectionTimeout);
	}

	public TCPSocket(String ip, String failoverIp, int port, int connectionTimeout) throws IOException
	{
		try
		{
			Connect(InetAddress.getByName(ip), port, connectionTimeout);
		}
		catch (IOException ex)
		{
			if (failoverIp == null || failoverIp.length() == 0 || failoverIp.equals(ip))
			{
				throw ex;
			}
			Connect(InetAddress.getByName(failoverIp), port, connectionTimeout);
		}
	}

	public TCPSocket(byte[] ip, int port) throws IOException
	{
		Connect(InetAddress.getByAddress(ip), port, ConnectionTimeout);
	}

	private void Connect(InetAddress address, int port, int connectionTimeout) throws IOException
	{
		Socket newSocket = new Socket();
		try
		{
			newSocket.connect(new InetSocketAddress(address, port), connectionTimeout);
			newSocket.setTcpNoDelay(true);
			input = new PushbackInputStream(newSocket.getInputStream(), 1);
			output = newSocket.getOutputStream();
			socket = newSocket;
		}
		catch (IOException ex)
		{
			newSocket.close();
			throw ex;
		}
	}

	public void Send(byte[] data) throws IOException
	{
		output.write(data);
		output.flush();
		byteCountOut += data.length;
	}

	public void Send(byte data) throws IOException
	{
		output.write(data);
		output.flush();
		byteCountOut++;
	}

	public void SendPingByte() throws IOException
	{
		Send(PingByte);
	}

	public byte ReadByte() throws IOException
	{
		return ReadByteWithTimeout(ReceiveTimeout);
	}

	/**
	 * A timeout of 0 or less only takes a byte that is already there (it waits 1 ms), so it throws
	 * SocketTimeoutException at once when nothing has arrived.
	 */
	public byte ReadByteWithTimeout(int timeout) throws IOException
	{
		socket.setSoTimeout(timeout > 0 ? timeout : 1);
		int value = input.read();
		if (value < 0)
		{
			throw new EOFException("Connection closed by peer");
		}
		byteCountIn++;
		return (byte) value;
	}

	/**
	 * Fills buffer[0..length) and returns length.
	 */
	public int Receive(byte[] buffer, int length, int timeout) throws IOException
	{
		return Receive(buffer, 0, length, timeout);
	}

	/**
	 * Fills buffer[offset..offset+length) and returns length.
	 */
	public int Receive(byte[] buffer, int offset, int length, int timeout) throws IOException
	{
		socket.setSoTimeout(Math.max(timeout, 0));
		int total = 0;
		while (total < length)
		{
			int read = input.read(buffer, offset + total, length - total);
			if (read < 0)
			{
				throw new EOFException("Connection closed by peer after " + total + " of " + length + " bytes");
			}
			total += read;
		}
		byteCountIn += total;
		return total;
	}

	/**
	 * The number of bytes that can be read without waiting (at least 1 when data has arrived), 0
	 * when none have arrived, or -1 when the peer has closed; a broken socket throws.
	 */
	public int IsAvailable() throws IOException
	{
		if (!IsConnected())
		{
			return -1;
		}
		try
		{
			int available = input.available();
			if (available > 0)
			{
				return available;
			}
			socket.setSoTimeout(1);
			int value = input.read();
			if (value < 0)
			{
				return -1;
			}
			input.unread(value);
			return input.available();
		}
		catch (SocketTimeoutException ex)
		{
			return 0;
		}
	}

	/**
	 * The number of bytes that can be read without waiting, or -1 when the socket is broken.
	 */
	public int GetAvailable()
	{
		try
		{
			return input.available();
		}
		catch (IOException ex)
		{
			return -1;
		}
	}

	public boolean IsConnected()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void ShutdownInput() throws IOException
	{
		if (IsConnected() && !socket.isInputShutdown())
		{
			socket.shutdownInput();
		}
	}

	public void Close()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException ex)
			{
				// already closed or broken: nothing left to release
			}
		}
	}

	public long GetByteCountIn()
	{
		return byteCountIn;
	}

	public long GetByteCountOut()
	{
		return byteCountOut;
	}
}
