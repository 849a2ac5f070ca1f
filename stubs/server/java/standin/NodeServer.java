// Stand-in for the operator's node server (TCP node_port): the v2 node protocol. It sends version and
// salt, reads a Header_v2 request, checks the terminal, billing id and signature against the account
// it issued, and answers Register (keeps the socket as the account's push channel), PutDataMessage
// (relays the body to the recipient's push channel, group ids to every member, and pushes the
// recipient's delivery/seen/typing ack back to the sender; a voicemail greeting sent to ext 0, the
// node itself, is kept as the sender's), PutSms (to an account's push channel; any other number
// through the SMS gateway, which keeps the text), CheckIfRegistered, CheckUserExt,
// Admin (groups, statistics, voicemail box), Surf and Route (pushes the incoming call to the callee
// and hands the caller to the call broker).
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class NodeServer implements Closeable
{
	private final StandIn server;
	private final ServerSocket listener;
	private final ExecutorService workers = Executors.newCachedThreadPool(Daemon("standin-node"));
	private final Map<Long, Pusher> pushers = new ConcurrentHashMap<Long, Pusher>();
	private final int timeout;

	NodeServer(StandIn server) throws IOException
	{
		this.server = server;
		this.timeout = server.Port("socket.timeoutMs", 15000);
		listener = new ServerSocket(server.NodePort(), 50, server.address);
		workers.execute(() -> Accept(listener, workers, "node", this::Serve));
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
		for (Pusher pusher : new ArrayList<Pusher>(pushers.values()))
			pusher.Close();
		workers.shutdownNow();
	}

	boolean IsRegistered(long ext)
	{
		return pushers.containsKey(ext);
	}

	void Unregister(long ext)
	{
		Pusher pusher = pushers.get(ext);
		if (pusher != null)
			pusher.Close();
	}

	private void Serve(Socket socket)
	{
		boolean kept = false;
		try
		{
			socket.setSoTimeout(timeout);
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			byte[] salt = new byte[4];
			server.random.nextBytes(salt);
			out.write(Wire.LE(8).putInt(Wire.Version).put(salt).array());
			out.flush();
			Request request = Request.Read(in);
			if (request == null)
			{
				Wire.Send(out, Wire.InvalidHeader, "", Collections.singletonList(Code(Wire.InvalidHeader)), true);
				return;
			}
			kept = Handle(request, salt, new Connection(socket, in, out));
		}
		catch (IOException | RuntimeException e)
		{
			StandIn.Log("node connection: " + e);
		}
		finally
		{
			if (!kept)
				Quietly(socket);
		}
	}

	private boolean Handle(Request r, byte[] salt, Connection c) throws IOException
	{
		Account account = server.accounts.get(r.userExt);
		byte denied = 0;
		if (account == null)
			denied = Wire.NotFound;
		else if (!account.terminalId.equals(r.terminalId) || account.billingId != r.billingId)
			denied = Wire.InvalidBillingId;
		else if (!Arrays.equals(r.signature, Wire.SignatureV2(r.signed, salt, account)))
			denied = Wire.InvalidSignature;
		int instruction = r.instruction & ~Wire.ReroutedFlag;
		StandIn.Log("node: instruction " + instruction + " from " + r.userExt + " to " + r.destExt + (denied != 0 ? " refused " + Code(denied) : ""));
		if (denied != 0)
			return Finish(c, denied, "", Code(denied));
		switch (instruction)
		{
		case Wire.Register:
		case Wire.RegisterRefresh:
			return Register(account, c);
		case Wire.PutDataMessage:
			return PutData(account, r, c);
		case Wire.PutSms:
			return PutSms(account, r, c);
		case Wire.CheckIfRegistered:
			return CheckIfRegistered(r, c);
		case Wire.CheckUserExt:
			return server.accounts.containsKey(r.destExt) ? Finish(c, Wire.OK, "", "0") : Finish(c, Wire.NotFound, "", Code(Wire.NotFound));
		case Wire.Admin:
			return Admin(account, r, c);
		case Wire.Surf:
			// no browsing proxy is run here
			return Finish(c, Wire.NotAvailable, "", Code(Wire.NotAvailable));
		case Wire.Route:
			Route(account, r, c);
			return false;
		default:
			return Finish(c, Wire.UnknownInstruction, "", Code(Wire.UnknownInstruction));
		}
	}

	/** Sends the status and one final frame, then reads the client's 0x0C, or for KeepOpen its 0x0D, answered with 0xC8. */
	private boolean Finish(Connection c, byte status, String reply, String... parts) throws IOException
	{
		Wire.Send(c.out, status, reply, Arrays.asList(parts), true);
		int answer = c.in.read();
		if (status == Wire.KeepOpen && answer == Wire.KeepOpen)
		{
			c.out.write(Wire.OK);
			c.out.flush();
			return true;
		}
		return false;
	}

	private boolean Register(Account account, Connection c) throws IOException
	{
		if (!Finish(c, Wire.KeepOpen, "", server.UserInfo(account)))
			return false;
		Pusher pusher = new Pusher(account, c);
		Pusher old = pushers.put(account.ext, pusher);
		if (old != null)
			old.Close();
		StandIn.Log("node: " + account.ext + " registered, push channel open");
		pusher.Flush();
		return true;
	}

	private boolean PutData(Account sender, Request r, Connection c) throws IOException
	{
		ByteBuffer reg = Wire.LE(r.regData);
		reg.position(1 + (reg.get() & 0xFF));
		long messageId = reg.getLong();
		List<Long> recipients = new ArrayList<Long>();
		if (StandIn.IsGroupId(r.destExt))
		{
			StandIn.Group group = server.groups.get(r.destExt);
			if (group != null && group.PermissionOf(sender.ext) != 0)
				for (long member : group.Members())
					if (member != sender.ext && server.accounts.containsKey(member))
						recipients.add(member);
			if (group == null || group.PermissionOf(sender.ext) == 0)
				return Finish(c, Wire.NotFound, "", Code(Wire.NotFound));
		}
		else if (server.accounts.containsKey(r.destExt))
			recipients.add(r.destExt);
		else if (r.destExt != 0)
			return Finish(c, Wire.NotFound, "", Code(Wire.NotFound));
		if (r.fileSize <= 0 || r.fileSize > server.Port("message.maxBytes", 20 * 1024 * 1024))
			return Finish(c, Wire.InvalidHeader, "", Code(Wire.InvalidHeader));
		c.out.write(Wire.OK);
		c.out.flush();
		byte[] body = Wire.Read(c.in, r.fileSize);
		if (r.destExt == 0)
			return ToNode(sender, body, c);
		for (long recipient : recipients)
			Enqueue(new Account.Push(Wire.PushData, recipient, sender.ext, messageId, r.destExt, (byte) 0, body));
		return Finish(c, Wire.OK, "", "0");
	}

	/** A data message addressed to the node itself (ext 0): a voicemail-greeting segment becomes the sender's greeting. */
	private boolean ToNode(Account sender, byte[] body, Connection c) throws IOException
	{
		byte[] greeting = Wire.Segments(Wire.Obfuscate(body)).get(Wire.SegVoiceMailGreeting);
		if (greeting == null)
			return Finish(c, Wire.NotFound, "", Code(Wire.NotFound));
		sender.voicemailGreeting = greeting;
		StandIn.Log("node: voicemail greeting of " + greeting.length + " bytes kept for " + sender.ext);
		return Finish(c, Wire.OK, "", "0");
	}

	private boolean PutSms(Account sender, Request r, Connection c) throws IOException
	{
		if (r.generic.isEmpty())
			return Finish(c, Wire.NoRoute, "", Code(Wire.NoRoute) + ";No SMS route to " + r.destExt);
		if (server.accounts.containsKey(r.destExt))
		{
			// A number that has an account gets the text as an SMS message.
			byte[] body = Wire.Obfuscate(Wire.Segment(Wire.SegSms, r.generic.get(0)));
			Enqueue(new Account.Push(Wire.PushData, r.destExt, sender.ext, server.random.nextLong() & Long.MAX_VALUE, r.destExt, (byte) 0, body));
		}
		else
		{
			// Any other number: the stand-in is the operator's SMS gateway and keeps what it took.
			String text = new String(r.generic.get(0), StandardCharsets.UTF_8);
			server.gatewaySms.computeIfAbsent(r.destExt, number -> new CopyOnWriteArrayList<String>()).add(text);
			StandIn.Log("node: SMS from " + sender.ext + " to " + r.destExt + " through the gateway: " + text);
		}
		return Finish(c, Wire.OK, "", "0;1");
	}

	private boolean CheckIfRegistered(Request r, Connection c) throws IOException
	{
		StringBuilder registered = new StringBuilder();
		StringBuilder others = new StringBuilder();
		ByteBuffer reg = Wire.LE(r.regData);
		while (reg.remaining() >= 8)
		{
			long ext = reg.getLong();
			StringBuilder list = server.accounts.containsKey(ext) ? registered : others;
			list.append(list.length() > 0 ? "," : "").append(ext);
		}
		return Finish(c, Wire.OK, registered.toString(), others.toString(), "");
	}

	private boolean Admin(Account account, Request r, Connection c) throws IOException
	{
		String sub = r.Text(0);
		List<Long> affected = new ArrayList<Long>();
		ByteBuffer reg = Wire.LE(r.regData);
		while (reg.remaining() >= 8)
			affected.add(reg.getLong());
		switch (sub)
		{
		case "RecordStatistics":
			synchronized (account.statistics)
			{
				account.statistics.add(r.Text(1));
			}
			return Finish(c, Wire.OK, "", "0");
		case "ToggleVoicemailBoxEnabled":
			account.voicemailBoxEnabled = !account.voicemailBoxEnabled;
			return Finish(c, Wire.OK, "", "0", String.valueOf(account.voicemailBoxEnabled));
		case "CreateGroup":
		{
			StandIn.Group group = new StandIn.Group(server.NewGroupId(), r.Text(1), account.ext);
			synchronized (group)
			{
				group.members.put(account.ext, 511);
				for (long member : affected)
					if (member != account.ext)
						group.members.put(member, StandIn.Group.Member);
			}
			server.groups.put(group.id, group);
			return Finish(c, Wire.OK, "", "0", String.valueOf(group.id), group.name, group.Permissions());
		}
		case "GetGroups":
		{
			StringBuilder list = new StringBuilder();
			for (StandIn.Group group : server.groups.values())
				if (group.PermissionOf(account.ext) != 0)
					list.append(list.length() > 0 ? "," : "").append(group.id).append(':').append(group.name);
			return Finish(c, Wire.OK, "", "0", list.toString());
		}
		default:
			break;
		}
		StandIn.Group group = server.groups.get(ParseId(r.Text(1)));
		if (group == null)
			return Finish(c, Wire.NotFound, "", "-101");
		int mine = group.PermissionOf(account.ext);
		boolean admin = (mine & (StandIn.Group.Admin | StandIn.Group.Owner)) != 0;
		synchronized (group)
		{
			switch (sub)
			{
			case "GetGroupDetails":
				if (mine == 0)
					return Finish(c, Wire.NotFound, "", "-101");
				return Finish(c, Wire.OK, "", String.valueOf(group.id), group.name, "", group.Permissions(), String.valueOf(group.owner));
			case "JoinGroup":
				if (!group.members.containsKey(account.ext))
					group.members.put(account.ext, StandIn.Group.Member);
				break;
			case "AddMember":
				if (!admin)
					return Finish(c, Wire.Error, "", Code(Wire.Error));
				for (long member : affected)
					if (!group.members.containsKey(member))
						group.members.put(member, StandIn.Group.Member);
				break;
			case "RemoveGroupMembers":
				if (!admin)
					return Finish(c, Wire.Error, "", Code(Wire.Error));
				for (long member : affected)
					if (member != group.owner)
						group.members.remove(member);
				break;
			case "AddPermissions":
			case "RemovePermissions":
				if (!admin)
					return Finish(c, Wire.Error, "", Code(Wire.Error));
				int bits = Integer.parseInt(r.Text(2).trim());
				for (long member : affected)
					if (group.members.containsKey(member))
						group.members.put(member, sub.equals("AddPermissions") ? group.members.get(member) | bits : group.members.get(member) & ~bits);
				break;
			case "SetPermissions":
				if (!admin)
					return Finish(c, Wire.Error, "", Code(Wire.Error));
				break;
			case "LeaveGroup":
			{
				long leaving = ParseId(r.Text(2));
				if (leaving != account.ext && !admin)
					return Finish(c, Wire.Error, "", Code(Wire.Error));
				group.members.remove(leaving);
				if (group.members.isEmpty())
					server.groups.remove(group.id);
				else if (leaving == group.owner)
				{
					group.owner = group.members.keySet().iterator().next();
					group.members.put(group.owner, 511);
				}
				return Finish(c, Wire.OK, "", "0");
			}
			case "DeleteGroup":
				if (account.ext != group.owner)
					return Finish(c, Wire.Error, "", Code(Wire.Error));
				server.groups.remove(group.id);
				return Finish(c, Wire.OK, "", "0");
			default:
				return Finish(c, Wire.UnknownInstruction, "", Code(Wire.UnknownInstruction));
			}
		}
		return Finish(c, Wire.OK, "", "0", String.valueOf(group.id), group.name, group.Permissions());
	}

	/**
	 * Route: pushes the incoming call to the callee's push channel, and on ReservedPhone answers the
	 * caller with a Reserved frame naming the call broker, then the final frame.
	 */
	private void Route(Account caller, Request r, Connection c) throws IOException
	{
		Account callee = server.accounts.get(r.destExt);
		Pusher pusher = callee == null ? null : pushers.get(callee.ext);
		if (pusher == null)
		{
			Wire.Send(c.out, Wire.NotAvailable, "", Collections.singletonList(""), true);
			return;
		}
		CallBroker.Call call = server.broker.NewCall(caller.ext, callee.ext);
		byte answer = pusher.PushCall(call);
		StandIn.Log("node: call " + call.conversationId + " " + caller.ext + " -> " + callee.ext + ", callee answered " + Code(answer));
		List<String> none = Collections.emptyList();
		if (answer == Wire.ReservedPhone)
		{
			String reply = call.conversationId + "," + c.socket.getLocalAddress().getHostAddress() + ",0,0,0,0," + callee.ext + ","
					+ server.broker.Port() + "," + caller.ext;
			Wire.Send(c.out, Wire.ReservedPhone, reply, none, false);
			Wire.Send(c.out, Wire.OK, "", none, true);
		}
		else if (answer == Wire.Busy)
		{
			server.broker.End(call);
			Wire.Send(c.out, Wire.ReserveBusy, "", none, false);
			Wire.Send(c.out, Wire.OK, "", none, true);
		}
		else
		{
			server.broker.End(call);
			Wire.Send(c.out, Wire.NotAvailable, "", Collections.singletonList(""), true);
		}
	}

	void Enqueue(Account.Push push)
	{
		Account recipient = server.accounts.get(push.recipient);
		synchronized (recipient.outbox)
		{
			recipient.outbox.add(push);
		}
		Pusher pusher = pushers.get(push.recipient);
		if (pusher != null)
			pusher.Flush();
	}

	static String Code(byte status)
	{
		return String.valueOf(status);
	}

	private static long ParseId(String text)
	{
		return Long.parseLong(text.replaceAll("[^0-9]", ""));
	}

	static void Quietly(Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
		}
	}

	/** Serves each connection the listener takes on a worker, until the listener is closed. */
	static void Accept(ServerSocket listener, ExecutorService workers, String name, java.util.function.Consumer<Socket> serve)
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				workers.execute(() -> serve.accept(socket));
			}
			catch (IOException e)
			{
				if (!listener.isClosed())
					StandIn.Log(name + " accept: " + e);
			}
		}
	}

	static java.util.concurrent.ThreadFactory Daemon(String name)
	{
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}

	static final class Connection
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;

		Connection(Socket socket, DataInputStream in, OutputStream out)
		{
			this.socket = socket;
			this.in = in;
			this.out = out;
		}
	}

	/** One Header_v2 request, generic slots de-obfuscated. */
	static final class Request
	{
		int instruction;
		String terminalId;
		long billingId, userExt, destExt;
		int fileSize;
		final List<byte[]> generic = new ArrayList<byte[]>();
		byte[] regData;
		byte[] signed;
		byte[] signature;

		static Request Read(DataInputStream in) throws IOException
		{
			byte[] mini = Wire.Read(in, 12);
			for (int i = 0; i < 4; i++)
				if (mini[i] != Wire.Marker[i])
					return null;
			int size = Wire.LE(mini).getShort(10) & 0xFFFF;
			if (size < 75)
				return null;
			byte[] all = Wire.Concat(mini, Wire.Read(in, size));
			Request r = new Request();
			ByteBuffer b = Wire.LE(all);
			b.position(12);
			r.instruction = b.getInt();
			byte[] terminal = new byte[10];
			b.get(terminal);
			r.terminalId = new String(terminal, StandardCharsets.UTF_8).replace("\0", "");
			r.billingId = b.getLong();
			r.userExt = b.getLong();
			b.position(b.position() + 12); // longitude, latitude, panels
			r.destExt = b.getLong();
			r.fileSize = b.getInt();
			int count = b.get() & 0xFF;
			int end = all.length - 20;
			for (int i = 0; i < count && b.position() + 2 <= end; i++)
			{
				int length = b.getShort();
				byte[] part = new byte[Math.max(length, 0)];
				b.get(part);
				r.generic.add(Wire.Obfuscate(part));
			}
			r.regData = Arrays.copyOfRange(all, b.position(), end);
			r.signed = Arrays.copyOf(all, end);
			r.signature = Arrays.copyOfRange(all, end, all.length);
			return r;
		}

		String Text(int slot)
		{
			return slot < generic.size() ? new String(generic.get(slot), StandardCharsets.UTF_8) : "";
		}
	}

	/**
	 * An account's push channel: the socket its Register left open. Pushes run one at a time on
	 * their own thread; the server writes each push and reads the client's answers on the same socket.
	 */
	final class Pusher
	{
		private final Account account;
		private final Connection c;
		private final ExecutorService queue = Executors.newSingleThreadExecutor(Daemon("standin-push"));
		private volatile boolean closed;

		Pusher(Account account, Connection c)
		{
			this.account = account;
			this.c = c;
		}

		void Flush()
		{
			if (!closed)
				queue.execute(this::Deliver);
		}

		/** Pushes the outbox in order; a push leaves it once the client has answered it (kept on 0x05: no storage). */
		private void Deliver()
		{
			while (!closed)
			{
				Account.Push push;
				synchronized (account.outbox)
				{
					push = account.outbox.peek();
				}
				if (push == null)
					return;
				try
				{
					byte answer = push.kind == Wire.PushData ? PushData(push) : PushAck(push);
					if (answer == Wire.NoStorage)
						return;
					synchronized (account.outbox)
					{
						account.outbox.remove(push);
					}
				}
				catch (IOException e)
				{
					StandIn.Log("push to " + account.ext + " failed: " + e);
					Close();
				}
			}
		}

		private byte PushData(Account.Push push) throws IOException
		{
			byte[] generic = Wire.Obfuscate(Wire.Json(Wire.Map("27", Wire.ReceivedDate(push.received))).getBytes(StandardCharsets.UTF_8));
			long headerId = server.NewHeaderId();
			ByteBuffer header = Wire.LE(56 + generic.length);
			header.put(Wire.MiniHeader(Wire.PushData)).putLong(push.recipient).putLong(push.sender).putLong(headerId)
					.putLong(push.messageId).putLong(headerId).putInt(1).putInt(push.body.length).putShort((short) generic.length).put(generic);
			c.out.write(header.array());
			c.out.flush();
			byte answer = c.in.readByte();
			if (answer != Wire.OK)
			{
				StandIn.Log("push: " + account.ext + " declined message " + push.messageId + " (" + answer + ")");
				return answer;
			}
			c.out.write(push.body);
			c.out.flush();
			byte response = c.in.readByte();
			StandIn.Log("push: message " + push.messageId + " from " + push.sender + " delivered to " + account.ext + ", response " + response);
			if ((response == Wire.Ack || response == Wire.AckSeen || response == Wire.AckTyping) && server.accounts.containsKey(push.sender))
				Enqueue(new Account.Push(Wire.PushAck, push.sender, account.ext, push.messageId, push.conversation, response, null));
			return response;
		}

		private byte PushAck(Account.Push push) throws IOException
		{
			Map<String, Object> json = Wire.Map("27", Wire.ReceivedDate(push.received));
			if (push.ackType == Wire.AckTyping || push.ackType == Wire.AckSeen)
				json.put("28", push.ackType == Wire.AckTyping ? 1 : 0);
			byte[] generic = Wire.Obfuscate(Wire.Json(json).getBytes(StandardCharsets.UTF_8));
			ByteBuffer ack = Wire.LE(44 + generic.length);
			ack.put(Wire.MiniHeader(Wire.PushAck)).putLong(push.sender).putLong(server.NewHeaderId()).putLong(push.messageId)
					.putLong(push.conversation).putInt(1).putShort((short) generic.length).put(generic);
			c.out.write(ack.array());
			c.out.flush();
			byte answer = c.in.readByte();
			StandIn.Log("push: ack " + push.ackType + " of message " + push.messageId + " to " + account.ext + ", answer " + answer);
			return answer;
		}

		/** Pushes the 53-byte incoming call and returns the callee's answer (ReservedPhone, Busy, or Error when it did not answer). */
		byte PushCall(CallBroker.Call call)
		{
			Future<Byte> result = queue.submit(() -> {
				byte[] address = c.socket.getLocalAddress().getAddress();
				ByteBuffer push = Wire.LE(53);
				push.put(Wire.MiniHeader(Wire.PushCall)).putLong(call.callerExt);
				push.put((byte) address.length).put(address).position(33);
				push.putLong(call.conversationId).putLong(call.calleeExt).putShort((short) server.broker.Port()).putShort((short) 0);
				c.out.write(push.array());
				c.out.flush();
				byte status = c.in.readByte();
				c.in.readLong();
				return status;
			});
			try
			{
				return result.get(server.Port("call.pushTimeoutMs", 10000), TimeUnit.MILLISECONDS);
			}
			catch (Exception e)
			{
				StandIn.Log("push: call to " + account.ext + " failed: " + e);
				result.cancel(true);
				Close();
				return Wire.Error;
			}
		}

		void Close()
		{
			closed = true;
			pushers.remove(account.ext, this);
			Quietly(c.socket);
			queue.shutdown();
		}
	}
}
