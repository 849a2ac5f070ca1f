// Stand-in for the operator's v1 "voip router" (TCP node_port + 3, network/ServerHub): a 40-byte
// request (MiniHeader, session id, user ext, terminal id, key), status 0xC8, a salt, then the
// client's destination ext, v1 signature and payload. Voicemail (0x22), text (0x21) and SMS (0x20)
// payloads are delivered to the destination account's push channel as data messages; Unregister
// (0x23) closes the account's push channel.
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
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LegacyRouter implements Closeable
{
	private static final int PutSms = 0x20, PutText = 0x21, PutVoicemail = 0x22, Unregister = 0x23;
	private final StandIn server;
	private final ServerSocket listener;
	private final ExecutorService workers = Executors.newCachedThreadPool(NodeServer.Daemon("standin-v1"));

	LegacyRouter(StandIn server) throws IOException
	{
		this.server = server;
		listener = new ServerSocket(server.Port("legacy.port", server.NodePort() + 3), 50, server.address);
		workers.execute(() -> NodeServer.Accept(listener, workers, "v1", this::Serve));
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
		workers.shutdownNow();
	}

	private void Serve(Socket socket)
	{
		try
		{
			socket.setSoTimeout(server.Port("socket.timeoutMs", 15000));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			ByteBuffer request = Wire.LE(Wire.Read(in, 40));
			int instruction = request.get(5);
			request.position(14);
			long userExt = request.getLong();
			byte[] terminal = new byte[10];
			request.get(terminal);
			Account account = server.accounts.get(userExt);
			if (account == null || !account.terminalId.equals(new String(terminal, StandardCharsets.UTF_8).replace("\0", "")))
			{
				out.write(Wire.InvalidBillingId);
				return;
			}
			if (instruction == Unregister)
			{
				server.node.Unregister(account.ext);
				out.write(Wire.OK);
				return;
			}
			if (instruction != PutSms && instruction != PutText && instruction != PutVoicemail)
			{
				out.write(Wire.UnknownInstruction);
				return;
			}
			int salt = server.random.nextInt();
			out.write(Wire.OK);
			out.write(Wire.LE(4).putInt(salt).array());
			out.flush();
			long destExt = Wire.LE(Wire.Read(in, 8)).getLong();
			byte[] signature = Wire.Read(in, 20);
			int size = Wire.LE(Wire.Read(in, 2)).getShort() & 0xFFFF;
			byte[] payload = Wire.Read(in, size);
			if (!Arrays.equals(signature, Wire.SignatureV1(account, salt, destExt)))
				out.write(Wire.InvalidSignature);
			else if (!server.accounts.containsKey(destExt))
				out.write(Wire.NotFound);
			else
			{
				int type = instruction == PutVoicemail ? Wire.SegVoiceMail : instruction == PutText ? Wire.SegText : Wire.SegSms;
				byte[] body = Wire.Obfuscate(Wire.Segment(type, payload));
				server.node.Enqueue(new Account.Push(Wire.PushData, destExt, account.ext, server.random.nextLong() & Long.MAX_VALUE, destExt, (byte) 0, body));
				StandIn.Log("v1: " + (type == Wire.SegVoiceMail ? "voicemail" : "message") + " of " + size + " bytes from " + account.ext + " to " + destExt);
				out.write(Wire.OK);
			}
		}
		catch (IOException e)
		{
			StandIn.Log("v1 connection: " + e);
		}
		finally
		{
			NodeServer.Quietly(socket);
		}
	}
}
