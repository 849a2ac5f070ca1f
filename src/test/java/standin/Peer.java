package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second user for tests: a small raw client of the stand-in node that registers an account,
 * reads its push channel (answering data pushes with Ack) and sends data messages.
 */
public final class Peer implements AutoCloseable
{
	/** One data message pushed to this user: sender, message id and its segments by type byte. */
	public static final class Received
	{
		public final long sender, messageId;
		public final Map<Integer, byte[]> segments;

		Received(long sender, long messageId, byte[] body)
		{
			this.sender = sender;
			this.messageId = messageId;
			this.segments = Wire.Segments(body);
		}

		public String Text(int type)
		{
			byte[] payload = segments.get(type);
			return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
		}
	}

	public final Account account;
	public final List<Received> received = new CopyOnWriteArrayList<Received>();
	/** Message ids of the acks pushed to this user. */
	public final List<Long> acks = new CopyOnWriteArrayList<Long>();
	private final StandIn server;
	private final Socket push;

	public Peer(StandIn server, long phone) throws IOException
	{
		this.server = server;
		this.account = server.Activate(phone);
		push = Connect();
		DataInputStream in = In(push);
		if (Request(push, in, Wire.Register, 0, 0, new byte[0]) != Wire.KeepOpen)
			throw new IOException("register refused");
		push.getOutputStream().write(Wire.KeepOpen);
		if (in.readByte() != Wire.OK)
			throw new IOException("no push channel");
		push.setSoTimeout(0);
		Thread reader = new Thread(() -> Read(in), "peer-" + phone);
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends one data message (segments: type byte, payload, ...) to dest; returns the node's status. */
	public byte Send(long dest, long messageId, Object... segments) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < segments.length; i += 2)
		{
			Object payload = segments[i + 1];
			byte[] bytes = payload instanceof String ? ((String) payload).getBytes(StandardCharsets.UTF_8) : (byte[]) payload;
			body.write(Wire.Segment((Integer) segments[i], bytes));
		}
		try (Socket socket = Connect())
		{
			DataInputStream in = In(socket);
			byte[] reg = Wire.LE(17).put((byte) 0).putLong(messageId).putLong(dest).array();
			byte status = Request(socket, in, Wire.PutDataMessage, dest, body.size(), reg);
			if (status != Wire.OK)
				return status;
			socket.getOutputStream().write(Wire.Obfuscate(body.toByteArray()));
			status = ReadReply(in);
			socket.getOutputStream().write(Wire.CloseSocket);
			return status;
		}
	}

	/** The members the node keeps for a group (the operator's view). */
	public List<Long> GroupMembers(long groupId)
	{
		StandIn.Group group = server.groups.get(groupId);
		return group == null ? new java.util.ArrayList<Long>() : group.Members();
	}

	@Override
	public void close() throws IOException
	{
		push.close();
	}

	private Socket Connect() throws IOException
	{
		Socket socket = new Socket(server.address, server.NodePort());
		socket.setSoTimeout(15000);
		return socket;
	}

	private static DataInputStream In(Socket socket) throws IOException
	{
		return new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	/** Reads version and salt, sends a signed Header_v2 request with one generic part; returns the first status (for PutData: before the body). */
	private byte Request(Socket socket, DataInputStream in, int instruction, long dest, int fileSize, byte[] reg) throws IOException
	{
		byte[] salt = Wire.Read(in, 8);
		byte[] part = Wire.Obfuscate("0".getBytes(StandardCharsets.UTF_8));
		int size = 41 + 20 + 14 + part.length + 2 + reg.length;
		ByteBuffer b = Wire.LE(12 + size);
		b.put(Wire.Marker).putInt(Wire.Version).putShort((short) 4).putShort((short) size);
		b.putInt(instruction).put(account.terminalId.getBytes(StandardCharsets.UTF_8)).putLong(account.billingId).putLong(account.ext);
		b.putFloat(0).putFloat(0).putShort((short) 1).putShort((short) 1).putLong(dest).putInt(fileSize);
		b.put((byte) 1).putShort((short) part.length).put(part).put(reg);
		byte[] signed = java.util.Arrays.copyOf(b.array(), b.position());
		b.put(Wire.SignatureV2(signed, java.util.Arrays.copyOfRange(salt, 4, 8), account));
		OutputStream out = socket.getOutputStream();
		out.write(b.array());
		out.flush();
		return instruction == Wire.PutDataMessage ? in.readByte() : ReadReply(in);
	}

	/** Status byte, then frames until the final one. */
	private static byte ReadReply(DataInputStream in) throws IOException
	{
		byte status = in.readByte();
		while (true)
		{
			ByteBuffer head = Wire.LE(Wire.Read(in, 8));
			int size = head.getInt();
			boolean last = head.get(7) == 1;
			Wire.Read(in, size);
			if (last)
				return status;
		}
	}

	private void Read(DataInputStream in)
	{
		try
		{
			OutputStream out = push.getOutputStream();
			while (true)
			{
				byte[] mini = Wire.Read(in, 6);
				if (mini[5] == Wire.PushData)
				{
					ByteBuffer h = Wire.LE(Wire.Read(in, 50));
					h.getLong();
					long sender = h.getLong();
					h.getLong();
					long messageId = h.getLong();
					h.position(44);
					int length = h.getInt();
					Wire.Read(in, h.getShort() & 0xFFFF);
					out.write(Wire.OK);
					received.add(new Received(sender, messageId, Wire.Obfuscate(Wire.Read(in, length))));
					out.write(Wire.Ack);
				}
				else
				{
					ByteBuffer h = Wire.LE(Wire.Read(in, 38));
					h.position(16);
					acks.add(h.getLong());
					Wire.Read(in, h.getShort(36) & 0xFFFF);
					out.write(Wire.OK);
				}
				out.flush();
			}
		}
		catch (IOException e)
		{
			// channel closed
		}
	}
}
