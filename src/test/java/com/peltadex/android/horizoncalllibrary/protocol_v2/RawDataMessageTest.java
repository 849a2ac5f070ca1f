/*
 * Round-trips data message bodies through RawDataMessage_v2. AddSegment and GetBytes build the
 * wire form, and the constructor taking a number parses it. GetMessage then turns the parsed
 * segments into a typed DataMessage. Body builds each received case as a Text "hello" plus one
 * other segment, so the second test shows which segment decides the kind.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageRecallMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageTypingOrSeen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A data message body: segments of u8 type, int32 LE length and payload, sent and received. */
@RunWith(RobolectricTestRunner.class)
public class RawDataMessageTest
{
	@Test
	public void bodyIsTypeLengthPayloadAndParsingStopsAtAnIncompleteSegment()
	{
		RawDataMessage_v2 sent = new RawDataMessage_v2();
		sent.AddSegment(DataMessageSegmentType.Text.getProtocolValue(), "h\u00e9".getBytes(StandardCharsets.UTF_8));
		sent.AddSegment(DataMessageSegmentType.Receipt.getProtocolValue(), new byte[] { 1, 0, 0, 0 });

		// "hé" is 3 bytes in UTF-8, so the Text segment is 0x00, length 3 in little-endian, then h
		// C3 A9. The Receipt segment follows with type 0x11 and length 4.
		byte[] expected = { 0x00, 3, 0, 0, 0, 'h', (byte) 0xC3, (byte) 0xA9, 0x11, 4, 0, 0, 0, 1, 0, 0, 0 };
		assertArrayEquals(expected, sent.GetBytes());
		assertEquals(expected.length, sent.GetLength());

		// Seven extra bytes form a segment of type 0x06 that claims 9 bytes but carries 2; parsing
		// drops it.
		byte[] received = Arrays.copyOf(expected, expected.length + 7);
		System.arraycopy(new byte[] { 0x06, 9, 0, 0, 0, 'a', 'b' }, 0, received, expected.length, 7);
		RawDataMessage_v2 parsed = new RawDataMessage_v2("447700900002", received);
		// toString gives the decoded Text payload.
		assertEquals("h\u00e9", parsed.toString());
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, parsed.GetSegmentByType(DataMessageSegmentType.Receipt.getProtocolValue()).GetData());
		// With no From segment the lookup returns null.
		assertNull(parsed.GetSegmentByType(DataMessageSegmentType.From.getProtocolValue()));
		// The length counts only the two complete segments: 17.
		assertEquals(expected.length, parsed.GetLength());
	}

	/** The segment that marks a kind decides it over a Text segment; plain text keeps its From. */
	@Test
	public void receivedSegmentsDecideTheMessageKind() throws Exception
	{
		RawDataMessage_v2 typing = Body(DataMessageSegmentType.TypingOrSeen, new byte[] { 1 });
		DataMessage message = typing.GetMessage("447700900002");
		assertTrue(message instanceof DataMessageTypingOrSeen);
		// A payload byte of 1 reads as true.
		assertTrue(((DataMessageTypingOrSeen) message).getTypingOrSeenSegment().getTypingAndSeen());

		// The recall id travels as 8 little-endian bytes.
		byte[] id = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(260112093000000017L).array();
		message = Body(DataMessageSegmentType.RecallMessage, id).GetMessage("447700900002");
		assertEquals(260112093000000017L, ((DataMessageRecallMessage) message).getRecallMessageSegment().getRecallMessageId());

		message = Body(DataMessageSegmentType.From, "Ann".getBytes(StandardCharsets.UTF_8)).GetMessage("447700900002");
		// A From segment leaves the kind as Text and supplies the sender name, while the
		// destination comes from the argument to GetMessage.
		assertEquals(DataMessageSegmentType.Text.getProtocolValue(), message.GetType());
		assertEquals("hello", message.toString());
		assertEquals("Ann", message.GetFrom());
		assertEquals("447700900002", message.GetDestinationExt());

		message = Body(DataMessageSegmentType.Sms, "sms text".getBytes(StandardCharsets.UTF_8)).GetMessage("447700900002");
		// An Sms segment makes the kind Sms, and its text replaces "hello".
		assertEquals(DataMessageSegmentType.Sms.getProtocolValue(), message.GetType());
		assertEquals("sms text", message.toString());
	}

	private static RawDataMessage_v2 Body(DataMessageSegmentType type, byte[] payload)
	{
		RawDataMessage_v2 body = new RawDataMessage_v2();
		body.AddSegment(DataMessageSegmentType.Text.getProtocolValue(), "hello".getBytes(StandardCharsets.UTF_8));
		body.AddSegment(type.getProtocolValue(), payload);
		// Serialising and then parsing gives the message the form of a received one.
		return new RawDataMessage_v2("447700900002", body.GetBytes());
	}
}
