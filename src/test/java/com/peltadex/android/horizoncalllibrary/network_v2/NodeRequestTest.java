/*
 * Plays the node on a ServerSocket bound to a free port whose number goes into BasePort, so
 * ServerHub_v2 calls on the test thread connect to it. Meanwhile the single nodeThread runs the
 * node's half of each exchange. Each node script first calls ReadRequest, which sends the version
 * and Salt and reads back the mini header and the request. The script then writes status bytes and
 * Frame replies and returns what it read, for assertions made after Future.get. StartNode's
 * preferences are the terminal identity, keys, PIN and position that appear in the request bytes
 * and signature. The route test instead connects a TCPSocket directly and feeds frames to
 * NodeRequestHelper without a handshake.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A node request against a node played by the test on a local port:
 * the request bytes and signature, and the reply frames with their final flag.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeRequestTest
{
	/**
	 * Sent to the client during the handshake and appended after the signed bytes when the test
	 * recomputes the signature.
	 */
	private static final byte[] Salt = { 0x10, 0x20, 0x30, 0x40 };
	private ServerSocket node;
	/**
	 * A single worker runs each test's node script beside the client; StopNode interrupts it and
	 * closes the listener.
	 */
	private final ExecutorService nodeThread = Executors.newSingleThreadExecutor();

	@Before
	public void StartNode() throws Exception
	{
		// Port 0 lets the system pick any free port, which is then read back for BasePort.
		node = new ServerSocket(0);
		Preferences.setInt(Preference.BasePort, node.getLocalPort());
		Preferences.setLong(Preference.NodeID, 1);
		Preferences.setString(Preference.TerminalID, "T000000001");
		Preferences.setLong(Preference.BillingID, 77);
		Preferences.setLong(Preference.UserExt, 447700900001L);
		Preferences.setLong(Preference.TerminalPin1, 11);
		Preferences.setLong(Preference.TerminalPin2, 22);
		Preferences.setLong(Preference.TerminalPin3, 33);
		Preferences.setLong(Preference.UserPIN, 1234);
		Preferences.setFloat(Preference.GPSLatitude, 51.5f);
		Preferences.setFloat(Preference.GPSLongitude, -0.25f);
	}

	@After
	public void StopNode() throws Exception
	{
		nodeThread.shutdownNow();
		node.close();
	}

	/**
	 * PutSms: the Header_v2 request, signed; the reply's later frame wins, so the
	 * final frame's "-11" (no credit) decides, and the client closes with 0x0C.
	 */
	@Test
	public void smsRequestIsTheSignedHeaderAndTheFinalFrameDecides() throws Exception
	{
		// The node runs on its own thread because the client call below blocks until the exchange
		// ends.
		Future<byte[][]> exchange = nodeThread.submit(new Callable<byte[][]>()
		{
			@Override
			public byte[][] call() throws Exception
			{
				try (Socket client = node.accept())
				{
					DataInputStream in = new DataInputStream(client.getInputStream());
					OutputStream out = client.getOutputStream();
					byte[] request = ReadRequest(in, out);
					// After the request come a status byte, a non-final frame and a final frame;
					// the client's one-byte answer is read after both frames.
					out.write(0xC8);
					out.write(Frame("", false, "0;1"));
					out.write(Frame("", true, "-11;1"));
					return new byte[][] { request, { in.readByte() } };
				}
			}
		});

		NodeStatus status = ServerHub_v2.V2_PutUserSMS(4912345678L, "Hello");
		// Waits at most ten seconds, so a client that stalls fails the test instead of hanging it.
		byte[][] seen = exchange.get(10, TimeUnit.SECONDS);
		byte[] request = seen[0];

		byte[] slot = new DataMessageObfuscator().obfuscateByteArray("Hello".getBytes(StandardCharsets.US_ASCII));
		// 12 header bytes plus 82 of data. The last 20 of those are the SHA-1 signature, left zero
		// in this buffer, so the signed part ends at offset 74.
		ByteBuffer expected = ByteBuffer.allocate(12 + 75 + 2 + 5).order(ByteOrder.LITTLE_ENDIAN);
		// Mini header: marker, then the version written as an int so it lands as 00 0E 02 02, then
		// 4, then dataSize 82.
		expected.put(new byte[] { (byte) 0x8C, (byte) 0x9E, (byte) 0x8E, (byte) 0x9E }).putInt(0x02020E00).putShort((short) 4).putShort((short) 82);
		expected.putInt(5).put("T000000001".getBytes(StandardCharsets.US_ASCII)).putLong(77).putLong(447700900001L);
		// After the header come 5, the terminal id, the billing id and the user extension. Then
		// longitude before latitude, two shorts of 1, the recipient and a zero int.
		expected.putFloat(-0.25f).putFloat(51.5f).putShort((short) 1).putShort((short) 1).putLong(4912345678L).putInt(0);
		expected.put((byte) 1).putShort((short) 5).put(slot);
		int signed = expected.position();
		assertEquals(expected.capacity(), request.length);
		// Only the signed part is compared here; the signature is checked below.
		assertArrayEquals(Arrays.copyOf(expected.array(), signed), Arrays.copyOf(request, signed));

		ByteArrayOutputStream sigInput = new ByteArrayOutputStream();
		sigInput.write(request, 0, signed);
		sigInput.write(Salt);
		// The three keys are written in the buffer's default big-endian order; switching to
		// little-endian affects only the PIN that follows, which completes the 32 bytes.
		sigInput.write(ByteBuffer.allocate(32).putLong(11).putLong(22).putLong(33).order(ByteOrder.LITTLE_ENDIAN).putLong(1234).array());
		// The request's last 20 bytes must equal SHA-1 over the signed bytes, the salt, the keys
		// and the PIN.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(sigInput.toByteArray()), Arrays.copyOfRange(request, signed, request.length));

		// The final frame's "-11" gives NoCredit even though the earlier frame carried 0.
		assertEquals(NodeStatus.NoCredit, status);
		assertEquals(0x0C, seen[1][0]);
	}

	/**
	 * PutDataMessage: slot 0 the text, three empty slots (no caller id), reg data
	 * u8 name length, name, int64 message id, int64 recipient; fileSize is the body length and the
	 * obfuscated body follows the node's 0xC8.
	 */
	@Test
	public void putDataSendsTheBodyAfterTheNodeAcceptsTheHeader() throws Exception
	{
		// The name reaches the reg data as a one-byte length followed by its bytes.
		Preferences.setString(Preference.FriendlyName, "Ann");
		Future<byte[][]> exchange = nodeThread.submit(new Callable<byte[][]>()
		{
			@Override
			public byte[][] call() throws Exception
			{
				try (Socket client = node.accept())
				{
					DataInputStream in = new DataInputStream(client.getInputStream());
					OutputStream out = client.getOutputStream();
					byte[] request = ReadRequest(in, out);
					out.write(0xC8);
					// The node reads fileSize from offset 62 of the request, here 10, to know how
					// many body bytes follow its first 0xC8.
					byte[] body = new byte[ByteBuffer.wrap(request, 62, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
					in.readFully(body);
					out.write(0xC8);
					// A second 0xC8 and a final frame "0" complete the exchange.
					out.write(Frame("", true, "0"));
					return new byte[][] { request, body, { in.readByte() } };
				}
			}
		});
		RawDataMessage_v2 message = new RawDataMessage_v2();
		// One Text segment "hello" makes a body of 1 + 4 + 5 = 10 bytes.
		message.AddSegment(DataMessageSegmentType.Text.getProtocolValue(), "hello".getBytes(StandardCharsets.UTF_8));

		NodeResponse response = ServerHub_v2.V2_PutDataMessage(4912345678L, message, DataMessageSegmentType.Text.getProtocolValue(), 99);
		byte[][] seen = exchange.get(10, TimeUnit.SECONDS);

		ByteBuffer request = ByteBuffer.wrap(seen[0]).order(ByteOrder.LITTLE_ENDIAN);
		// 12 header bytes, 54 fixed bytes, the slot count, four 2-byte slot lengths, 5 text bytes,
		// 20 bytes of reg data and the 20-byte signature: 120 in all.
		assertEquals(12 + 75 + 5 + 2 * 4 + 20, seen[0].length);
		assertEquals(4, request.getInt(12));
		// Offsets follow the SMS layout: 12 + 4 + 10 + 8 + 8 + 4 + 4 + 2 + 2 puts the recipient at
		// 54 and fileSize at 62.
		assertEquals(4912345678L, request.getLong(54));
		assertEquals(10, request.getInt(62));
		// The slot count sits at 66 and the first length at 67. The text fills 69 to 73, the three
		// empty slot lengths sit at 74, 76 and 78, and the reg data starts at 80.
		assertEquals(4, request.get(66));
		assertEquals(5, request.getShort(67));
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), new DataMessageObfuscator().deObfuscateByteArray(Arrays.copyOfRange(seen[0], 69, 74)));
		assertEquals(0, request.getShort(74) | request.getShort(76) | request.getShort(78));
		// 1 + 3 + 8 + 8 = 20 bytes, filling offsets 80 to 99.
		ByteBuffer regData = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).put("Ann".getBytes(StandardCharsets.UTF_8)).putLong(99).putLong(4912345678L);
		assertArrayEquals(regData.array(), Arrays.copyOfRange(seen[0], 80, 100));

		byte[] body = { 0x00, 5, 0, 0, 0, 'h', 'e', 'l', 'l', 'o' };
		assertArrayEquals(body, new DataMessageObfuscator().deObfuscateByteArray(seen[1]));
		assertEquals(NodeStatus.OK, response.getStatus());
		// The final frame's parts come back as generic data.
		assertEquals(Arrays.asList("0"), response.getGenericData());
		assertEquals(0x0C, seen[2][0]);
	}

	/**
	 * Route replies: every frame has its own status byte; a Reserved frame's reply carries the
	 * call fields and the final flag is true only for the value 1.
	 */
	@Test
	public void routeFramesCarryTheirOwnStatusAndTheReservedCallFields() throws Exception
	{
		nodeThread.submit(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				Socket client = node.accept();
				OutputStream out = client.getOutputStream();
				// Here each frame has its own status byte before it: 0x02 before the first and
				// 0xEE before the second.
				out.write(0x02);
				// The reply text carries comma-separated call fields and no parts.
				out.write(Frame("9001,127.0.0.1,1.5,2,3,700,4912345678,3020,447700900001", false));
				out.write(0xEE);
				// Final frame with an empty reply and two parts, the first of them empty.
				out.write(Frame("", true, "", "245"));
				out.flush();
				return null;
			}
		});

		TCPSocket socket = new TCPSocket("127.0.0.1", node.getLocalPort());
		try
		{
			NodeRequestHelper helper = new NodeRequestHelper();
			// Each ReceiveResponse reads one status byte and one frame; 0x02 is expected to map to
			// ReservedPhone, with the call fields parsed from the reply text.
			INodeReserveResponse reserved = helper.ReceiveResponse(socket);
			assertEquals(NodeStatus.ReservedPhone, reserved.getStatus());
			assertFalse(reserved.isFinalResponse());
			// Field mapping checked here: first is the conversation id, second the callee's
			// terminal id, sixth the credit, seventh the number, eighth the port and ninth the
			// caller id; the third to fifth are not checked.
			assertEquals(9001, reserved.getConversationId());
			assertEquals("127.0.0.1", reserved.getTerminalIdOfCallee());
			assertEquals(700, reserved.getCreditBalance());
			assertEquals(4912345678L, reserved.getNumberToReserve());
			assertEquals(3020, reserved.getTcpPort());
			assertEquals(447700900001L, reserved.getCallerId());
			assertFalse(reserved.IsPrematureRing());

			INodeReserveResponse last = helper.ReceiveResponse(socket);
			assertEquals(NodeStatus.NotAvailable, last.getStatus());
			assertTrue(last.getStatus().isError());
			assertTrue(last.isFinalResponse());
			// The empty part is kept as "", so the part positions still line up.
			assertEquals(Arrays.asList("", "245"), last.getGenericData());
		}
		finally
		{
			socket.Close();
		}
	}

	/**
	 * Register: the operator's settings in the reply's user info are stored as
	 * preferences, and a setting the reply leaves out keeps its value.
	 */
	@Test
	public void registerReplySettingsAreStoredAndAbsentOnesKept() throws Exception
	{
		Preferences.setBoolean(Preference.TrackingAllowed, true);
		// TrackingAllowed starts true so the reply's false is visible; CallQuality2 is absent from
		// the reply and must stay 7.
		Preferences.setInt(Preference.CallQuality2, 7);
		Future<Byte> exchange = nodeThread.submit(new Callable<Byte>()
		{
			@Override
			public Byte call() throws Exception
			{
				try (Socket client = node.accept())
				{
					DataInputStream in = new DataInputStream(client.getInputStream());
					OutputStream out = client.getOutputStream();
					ReadRequest(in, out);
					// Status 0x0D and a final frame carrying the settings as JSON; the node then
					// waits for the client's byte before sending 0xC8.
					out.write(0x0D);
					out.write(Frame("", true, "{\"RingingTimeout\":30,\"AllowCallRejoining\":true,\"TrackingAllowed\":false,\"GoogleItemIDs\":\"credit_5,credit_10\"}"));
					byte answer = in.readByte();
					out.write(0xC8);
					return answer;
				}
			}
		});

		NodeStatus status = ServerHub_v2.V2_RegisterRequest(447700900001L, false, false, RegistrationContext.AppOpened);
		// The client must answer with 0x0D.
		assertEquals(0x0D, (byte) exchange.get(10, TimeUnit.SECONDS));

		assertEquals(NodeStatus.OK, status);
		assertEquals(30, Preferences.getInt(Preference.RingingTimeout));
		assertTrue(Preferences.getBoolean(Preference.AllowCallRejoining));
		assertFalse(Preferences.getBoolean(Preference.TrackingAllowed));
		assertEquals("credit_5,credit_10", Preferences.getString(Preference.GoogleItemIDs));
		assertEquals(7, Preferences.getInt(Preference.CallQuality2));
	}

	/** Sends version 0x02020E00 and the salt, then reads the 12-byte mini header and dataSize more bytes. */
	private static byte[] ReadRequest(DataInputStream in, OutputStream out) throws Exception
	{
		// The version bytes are 0x02020E00 in little-endian, the value the client also puts into
		// its mini header, followed by Salt.
		out.write(new byte[] { 0x00, 0x0E, 0x02, 0x02, Salt[0], Salt[1], Salt[2], Salt[3] });
		byte[] mini = new byte[12];
		in.readFully(mini);
		// dataSize is little-endian in bytes 10 and 11: 82 arrives as 0x52, 0x00.
		int dataSize = (mini[10] & 0xFF) | (mini[11] & 0xFF) << 8;
		// copyOf keeps the header and zero-fills room for the rest, which is then read in place.
		byte[] request = Arrays.copyOf(mini, 12 + dataSize);
		in.readFully(request, 12, dataSize);
		return request;
	}

	/**
	 * One reply frame: int32 data size, int16 reply length, int8 part count, int8 final flag, the
	 * obfuscated reply, then each part as int16 length and obfuscated bytes.
	 */
	private static byte[] Frame(String reply, boolean isFinal, String... parts)
	{
		DataMessageObfuscator obfuscator = new DataMessageObfuscator();
		byte[] replyBytes = reply.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(obfuscator.obfuscateByteArray(replyBytes), 0, replyBytes.length);
		for (String part : parts)
		{
			byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
			data.write(bytes.length & 0xFF);
			// Part lengths are little-endian 16-bit values; write(int) keeps the low 8 bits of
			// each shifted value.
			data.write(bytes.length >> 8);
			data.write(obfuscator.obfuscateByteArray(bytes), 0, bytes.length);
		}
		// The 8-byte prefix is the int32, the int16 and the two single bytes.
		ByteBuffer frame = ByteBuffer.allocate(8 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
		// The data size counts the reply and parts but not the prefix.
		frame.putInt(data.size()).putShort((short) replyBytes.length).put((byte) parts.length).put((byte) (isFinal ? 1 : 0));
		return frame.put(data.toByteArray()).array();
	}
}
