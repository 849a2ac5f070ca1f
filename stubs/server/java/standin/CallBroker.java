// Stand-in for the operator's call set-up server and media relay: on TCP broker.port it pairs the
// caller's CallingRequest (instruction 3) with the callee's Ringing (instruction 4) by conversation
// id, answers the callee with 0xC8 + ReplyRinging, forwards ringing (26), answer (3 + UDP port + call
// index), busy (4) and the caller's cancel (5), and answers Rejoin (13/14); on UDP relay.port it
// learns both ends of a call from their init packets {callIndex, 0 caller | 1 callee} and forwards
// every later datagram to the other end unchanged.
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CallBroker implements Closeable
{
	private final StandIn server;
	private final ServerSocket listener;
	private final DatagramSocket relay;
	private final ExecutorService workers = Executors.newCachedThreadPool(NodeServer.Daemon("standin-broker"));
	private final Map<Long, Call> calls = new ConcurrentHashMap<Long, Call>();
	private final Call[] byIndex = new Call[255];
	private final Map<SocketAddress, Call> endpoints = new ConcurrentHashMap<SocketAddress, Call>();
	private long nextConversationId = System.currentTimeMillis() / 1000;
	private int nextIndex;

	CallBroker(StandIn server) throws IOException
	{
		this.server = server;
		listener = new ServerSocket(server.Port("broker.port", 3020), 50, server.address);
		try
		{
			relay = new DatagramSocket(new InetSocketAddress(server.address, server.Port("relay.port", 3110)));
		}
		catch (IOException e)
		{
			listener.close();
			throw e;
		}
		workers.execute(() -> NodeServer.Accept(listener, workers, "broker", this::Serve));
		workers.execute(this::Relay);
	}

	int Port()
	{
		return listener.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
		relay.close();
		workers.shutdownNow();
	}

	/** A call the node reserved: its conversation id and a media call index 1..254. */
	synchronized Call NewCall(long callerExt, long calleeExt)
	{
		nextIndex = nextIndex % 254 + 1;
		Call call = new Call(++nextConversationId, nextIndex, callerExt, calleeExt);
		Call old = byIndex[nextIndex];
		if (old != null)
			End(old);
		byIndex[nextIndex] = call;
		calls.put(call.conversationId, call);
		return call;
	}

	synchronized void End(Call call)
	{
		calls.remove(call.conversationId);
		if (byIndex[call.callIndex] == call)
			byIndex[call.callIndex] = null;
		for (SocketAddress endpoint : call.media)
			if (endpoint != null)
				endpoints.remove(endpoint, call);
	}

	private void Serve(Socket socket)
	{
		try
		{
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			byte[] header = Wire.Read(in, 6);
			long conversationId = Wire.LE(Wire.Read(in, 8)).getLong();
			Call call = calls.get(conversationId);
			switch (header[5])
			{
			case 3:
			{
				byte[] rest = Wire.Read(in, 28);
				java.nio.ByteBuffer b = Wire.LE(rest);
				byte quality = b.get();
				b.get();
				long callerId = b.getLong();
				if (call == null || callerId != call.callerExt)
				{
					out.write(Wire.NotFound);
					break;
				}
				call.AttachCaller(out, quality);
				// the caller's only message from here on is 5 (cancel), or the end of the connection
				for (int signal; (signal = in.read()) >= 0; )
					if (signal == 5)
						call.CallerCancelled();
				break;
			}
			case 4:
			{
				long numberDialled = Wire.LE(Wire.Read(in, 8)).getLong();
				in.readFully(new byte[10]);
				if (call == null || numberDialled != call.calleeExt)
				{
					out.write(Wire.NotFound);
					break;
				}
				call.AttachCallee(out);
				int signal;
				while ((signal = in.read()) >= 0)
				{
					if (call.FromCallee(signal))
						break;
				}
				if (signal < 0)
					call.FromCallee(4); // the callee went away without answering
				break;
			}
			case 13:
			case 14:
				out.write(call != null ? Wire.OK : Wire.NotFound);
				break;
			default:
				out.write(Wire.UnknownInstruction);
			}
			out.flush();
		}
		catch (IOException e)
		{
			StandIn.Log("broker connection: " + e);
		}
		finally
		{
			NodeServer.Quietly(socket);
		}
	}

	private void Relay()
	{
		byte[] buffer = new byte[2048];
		while (!relay.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				relay.receive(packet);
				SocketAddress from = packet.getSocketAddress();
				Call call = endpoints.get(from);
				if (packet.getLength() == 2 && (buffer[1] == 0 || buffer[1] == 1))
				{
					int index = buffer[0] & 0xFF;
					Call init = index < byIndex.length ? byIndex[index] : null;
					if (init != null && (call == null || call == init))
					{
						if (init.media[buffer[1]] == null)
							StandIn.Log("relay: call index " + index + (buffer[1] == 0 ? " caller" : " callee") + " at " + from);
						init.media[buffer[1]] = from;
						endpoints.put(from, init);
						continue;
					}
				}
				if (call == null)
					continue;
				SocketAddress to = from.equals(call.media[0]) ? call.media[1] : call.media[0];
				if (to != null)
					relay.send(new DatagramPacket(buffer, packet.getLength(), to));
			}
			catch (IOException e)
			{
				if (!relay.isClosed())
					StandIn.Log("relay: " + e);
			}
		}
	}

	/** One call between two accounts: the broker connection of each side and their media endpoints. */
	final class Call
	{
		final long conversationId;
		final int callIndex;
		final long callerExt, calleeExt;
		final SocketAddress[] media = new SocketAddress[2];
		private OutputStream caller, callee;
		private byte quality;
		private boolean ringing;
		private byte[] outcome;

		Call(long conversationId, int callIndex, long callerExt, long calleeExt)
		{
			this.conversationId = conversationId;
			this.callIndex = callIndex;
			this.callerExt = callerExt;
			this.calleeExt = calleeExt;
		}

		synchronized void AttachCaller(OutputStream out, byte quality) throws IOException
		{
			this.caller = out;
			this.quality = quality;
			if (ringing)
				Send(caller, new byte[] { 26 });
			if (outcome != null)
				Send(caller, outcome);
		}

		/** Answers the callee's Ringing: 0xC8, UDP port, caller id type, caller ext, quality, call index. */
		synchronized void AttachCallee(OutputStream out) throws IOException
		{
			this.callee = out;
			byte[] reply = Wire.LE(14).put(Wire.OK).putShort((short) relay.getLocalPort()).put((byte) 0).putLong(callerExt)
					.put(quality).put((byte) callIndex).array();
			Send(callee, reply);
		}

		/** A byte from the callee: 26 ringing, 3 answered, 4 busy/rejected. Returns true once the call is decided. */
		synchronized boolean FromCallee(int signal) throws IOException
		{
			if (outcome != null)
				return true;
			if (signal == 26)
			{
				ringing = true;
				if (caller != null)
					Send(caller, new byte[] { 26 });
				return false;
			}
			if (signal == 3)
				outcome = Wire.LE(4).put((byte) 3).putShort((short) relay.getLocalPort()).put((byte) callIndex).array();
			else
			{
				outcome = new byte[] { 4 };
				End(this);
			}
			StandIn.Log("broker: call " + conversationId + (signal == 3 ? " answered" : " refused"));
			if (caller != null)
				Send(caller, outcome);
			return true;
		}

		synchronized void CallerCancelled()
		{
			StandIn.Log("broker: call " + conversationId + " cancelled by the caller");
			if (outcome == null)
			{
				outcome = new byte[] { 5 };
				End(this);
				if (callee != null)
					Send(callee, outcome);
			}
		}

		private void Send(OutputStream out, byte[] data)
		{
			try
			{
				out.write(data);
				out.flush();
			}
			catch (IOException e)
			{
				StandIn.Log("broker: send failed: " + e);
			}
		}
	}
}
