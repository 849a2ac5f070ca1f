package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The other user of a test, played on the stand-in server: what the node does once another
 * account's client has sent something, without running a second app.
 */
public final class CallPeer
{
	private CallPeer()
	{
	}

	/** As the node does on a PutDataMessage from one account to another: the body goes to the recipient's push channel. */
	public static void SendMessage(StandIn server, Account from, Account to, long messageId, byte[] body)
	{
		server.node.Enqueue(new Account.Push(Wire.PushData, to.ext, from.ext, messageId, to.ext, (byte) 0, body));
	}

	/** As the node does when the recipient's client acknowledged a message: the ack goes to the sender's push channel. */
	public static void Ack(StandIn server, Account from, Account to, long messageId)
	{
		server.node.Enqueue(new Account.Push(Wire.PushAck, to.ext, from.ext, messageId, from.ext, Wire.Ack, null));
	}

	/** The node loses an account's push channel (its socket closes), as when the connection breaks. */
	public static void DropChannel(StandIn server, Account account)
	{
		server.node.Unregister(account.ext);
	}

	/** The usage statistics the account's client recorded on the node, one entry per send. */
	public static List<String> Statistics(Account account)
	{
		synchronized (account.statistics)
		{
			return new ArrayList<String>(account.statistics);
		}
	}

	/** What waits in an account's outbox for its client: "message <id>" or "ack <type> <id>". */
	public static List<String> Outbox(Account account)
	{
		List<String> waiting = new ArrayList<String>();
		synchronized (account.outbox)
		{
			for (Account.Push push : account.outbox)
				waiting.add(push.kind == Wire.PushData ? "message " + push.messageId : "ack " + push.ackType + " " + push.messageId);
		}
		return waiting;
	}

	/** Another account's client on the node: one signed request; returns the open connection. */
	private static Socket Request(StandIn server, Account from, int instruction, long destExt) throws IOException
	{
		Socket socket = new Socket(server.address, server.NodePort());
		socket.setSoTimeout(15000);
		byte[] salt = Arrays.copyOfRange(Wire.Read(new DataInputStream(socket.getInputStream()), 8), 4, 8);
		ByteBuffer request = Wire.LE(87);
		request.put(Wire.Marker).putInt(Wire.Version).put((byte) 4).put((byte) 0).putShort((short) 75);
		request.putInt(instruction).put(Arrays.copyOf(from.terminalId.getBytes(StandardCharsets.UTF_8), 10));
		request.putLong(from.billingId).putLong(from.ext).put(new byte[12]).putLong(destExt).putInt(0).put((byte) 0);
		request.put(Wire.SignatureV2(Arrays.copyOf(request.array(), 67), salt, from));
		socket.getOutputStream().write(request.array());
		return socket;
	}

	/** One reply of the node: status byte and frame; returns the reply text. */
	private static String Reply(DataInputStream in, byte[] status) throws IOException
	{
		status[0] = in.readByte();
		ByteBuffer head = Wire.LE(Wire.Read(in, 8));
		int size = head.getInt();
		short replyLength = head.getShort();
		byte[] rest = Wire.Read(in, size);
		return new String(Wire.Obfuscate(Arrays.copyOf(rest, replyLength)), StandardCharsets.UTF_8);
	}

	/** One end of a call at the broker and the media relay. */
	public static final class CallEnd implements Closeable
	{
		/** The node's answer to the caller's Route: 2 reserved, 14 callee busy, -18 not available. */
		public byte routed;
		/** The call's conversation id and the broker's port, which a push of the call names. */
		public long conversationId;
		public int brokerPort;
		private final StandIn server;
		private Socket broker, node;
		private Account account;
		private DataInputStream in;
		private int callIndex;
		private DatagramSocket media;

		CallEnd(StandIn server)
		{
			this.server = server;
		}

		/**
		 * As the callee: reads the call pushed on the registration channel, answers it with
		 * `answer` (2 free, 4 busy) and, when free, rings at the broker.
		 */
		public void Ring(byte answer) throws IOException
		{
			ByteBuffer push = Wire.LE(Wire.Read(in, 53));
			conversationId = push.getLong(33);
			brokerPort = push.getShort(49) & 0xFFFF;
			node.getOutputStream().write(Wire.LE(9).put(answer).putLong(0).array());
			if (answer != Wire.ReservedPhone)
				return;
			broker = new Socket(server.address, brokerPort);
			in = new DataInputStream(new BufferedInputStream(broker.getInputStream()));
			broker.getOutputStream().write(Wire.LE(32).put(Wire.MiniHeader(4)).putLong(conversationId).putLong(account.ext).array());
			callIndex = Wire.Read(in, 14)[13] & 0xFF;
			Send(26);
		}

		/** The next signal the broker passes on: 26 ringing, 3 answered, 4 busy, 5 cancelled. */
		public int Next() throws IOException
		{
			int signal = in.read();
			if (signal == 3)
				callIndex = Wire.Read(in, 3)[2] & 0xFF;
			return signal;
		}

		/** As the caller: hangs up before an answer (the broker passes 5 to the callee). */
		public void Cancel() throws IOException
		{
			Send(5);
		}

		public void Send(int signal) throws IOException
		{
			broker.getOutputStream().write(signal);
		}

		/** Joins the relay as the caller (0) or callee (1), sends one voice packet and returns the length of the first one received. */
		public int Media(int side) throws IOException
		{
			InetSocketAddress relay = new InetSocketAddress(server.address, server.Port("relay.port", 3110));
			media = new DatagramSocket();
			media.setSoTimeout(10000);
			media.send(new DatagramPacket(new byte[] { (byte) callIndex, (byte) side }, 2, relay));
			byte[] buffer = new byte[2048];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			media.receive(packet);
			media.send(new DatagramPacket(buffer, packet.getLength(), relay));
			return packet.getLength();
		}

		@Override
		public void close() throws IOException
		{
			if (media != null)
				media.close();
			if (broker != null)
				broker.close();
			if (node != null)
				node.close();
		}
	}

	/** Another account's client calls `to`: Route on the node, then the caller's CallingRequest at the broker. */
	public static CallEnd Call(StandIn server, Account from, Account to) throws IOException
	{
		CallEnd caller = new CallEnd(server);
		String[] reserved;
		try (Socket node = Request(server, from, Wire.Route, to.ext))
		{
			byte[] status = new byte[1];
			reserved = Reply(new DataInputStream(node.getInputStream()), status).split(",");
			caller.routed = status[0];
		}
		if (caller.routed != Wire.ReservedPhone)
			return caller;
		return Attach(caller, from, Long.parseLong(reserved[0]), Integer.parseInt(reserved[7]));
	}

	/** As the node does for a callee reached through a GCM push instead: the call is reserved at the broker and the caller waits there. */
	public static CallEnd CallThroughPush(StandIn server, Account from, Account to) throws IOException
	{
		CallEnd caller = new CallEnd(server);
		caller.routed = Wire.ReservedPhone;
		return Attach(caller, from, server.broker.NewCall(from.ext, to.ext).conversationId, server.broker.Port());
	}

	private static CallEnd Attach(CallEnd caller, Account from, long conversationId, int brokerPort) throws IOException
	{
		caller.conversationId = conversationId;
		caller.brokerPort = brokerPort;
		caller.broker = new Socket(caller.server.address, brokerPort);
		caller.in = new DataInputStream(new BufferedInputStream(caller.broker.getInputStream()));
		ByteBuffer calling = Wire.LE(42).put(Wire.MiniHeader(3)).putLong(conversationId).put((byte) 2).put((byte) 0).putLong(from.ext);
		caller.broker.getOutputStream().write(calling.array());
		return caller;
	}

	/** Another account's client registered on the node, waiting for a call (the callee of the app's call). */
	public static CallEnd Registered(StandIn server, Account account) throws IOException
	{
		CallEnd callee = new CallEnd(server);
		callee.node = Request(server, account, Wire.Register, account.ext);
		callee.node.setSoTimeout(30000);
		callee.account = account;
		DataInputStream in = new DataInputStream(new BufferedInputStream(callee.node.getInputStream()));
		Reply(in, new byte[1]);
		callee.node.getOutputStream().write(Wire.KeepOpen);
		in.readByte();
		callee.in = in;
		return callee;
	}
}
