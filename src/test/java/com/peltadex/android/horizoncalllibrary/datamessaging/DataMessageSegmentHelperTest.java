package com.peltadex.android.horizoncalllibrary.datamessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a received data message is answered and filed by: receipt, carbon
 * copy, group details and caller id segments.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMessageSegmentHelperTest
{
	private static final long Me = 447700900001L, Peer = 447700900002L;
	private final DataMessageSegmentHelper helper = new DataMessageSegmentHelper();

	/** Bit 0 of the int32 Receipt asks for an Ack; carbon copies and messages to oneself get Ok. */
	@Test
	public void receiptBitZeroAsksForAnAckExceptOnCarbonCopiesAndMessagesToSelf()
	{
		byte ok = NodeStatus.OK.getProtocolValue(), ack = NodeStatus.Ack.getProtocolValue();
		RawDataMessage_v2 asksAck = Message(DataMessageSegmentType.Receipt, Int(3));

		assertEquals(ack, helper.determineResponseFromReceiptSegment(null, Peer, Me, asksAck, false));
		assertEquals(ok, helper.determineResponseFromReceiptSegment(null, Peer, Me, Message(DataMessageSegmentType.Receipt, Int(2)), false));
		assertEquals(ok, helper.determineResponseFromReceiptSegment(null, Peer, Me, Message(DataMessageSegmentType.Text, Utf8("hi")), false));
		assertEquals(ok, helper.determineResponseFromReceiptSegment(null, Peer, Me, asksAck, true));
		assertEquals(ok, helper.determineResponseFromReceiptSegment(null, Me, Me, asksAck, false));
	}

	/** A message to oneself is a carbon copy when its CarbonCopy segment names another user. */
	@Test
	public void carbonCopyIsAMessageToSelfWhoseSegmentNamesAnotherUser()
	{
		RawDataMessage_v2 copyOfMineToPeer = Message(DataMessageSegmentType.CarbonCopy, Long(Peer));

		assertTrue(helper.determineIsCarbonCopyFromCarbonCopySegment(null, Me, Me, copyOfMineToPeer));
		assertEquals(Peer, helper.determineCarbonCopyFromCarbonCopyNumber(null, Me, Me, copyOfMineToPeer));
		assertFalse(helper.determineIsCarbonCopyFromCarbonCopySegment(null, Me, Me, Message(DataMessageSegmentType.CarbonCopy, Long(Me))));
		assertFalse(helper.determineIsCarbonCopyFromCarbonCopySegment(null, Me, Me, Message(DataMessageSegmentType.Text, Utf8("hi"))));
		assertFalse(helper.determineIsCarbonCopyFromCarbonCopySegment(null, Peer, Me, copyOfMineToPeer));
		assertEquals(0, helper.determineCarbonCopyFromCarbonCopyNumber(null, Peer, Me, Message(DataMessageSegmentType.Text, Utf8("hi"))));
	}

	/** GroupDetails is "groupId;prettyName;dmCode;permissions" (UTF-8); group id -1 is no group. */
	@Test
	public void groupDetailsCarryIdNameChangeCodeAndPermissions()
	{
		String created = "999000001;T\u00e9am;" + GroupAdminSubInstruction.CreateGroup.getDmCode() + ";" + Me + "=1";
		RawDataMessage_v2 creation = Message(DataMessageSegmentType.GroupDetails, Utf8(created));

		assertTrue(helper.isNewGroupMessage(creation));
		assertEquals("999000001", helper.determineGroupId(creation));
		assertEquals("T\u00e9am", helper.determineGroupPrettyName(creation));
		assertEquals(Me + "=1", helper.determineGroupPermissions(creation));
		assertTrue(helper.isCreateGroup(creation));

		RawDataMessage_v2 chat = Message(DataMessageSegmentType.GroupDetails, Utf8("999000001;Team;;"));
		assertTrue(helper.isNewGroupMessage(chat));
		assertFalse(helper.isCreateGroup(chat));
		assertFalse(helper.isNewGroupMessage(Message(DataMessageSegmentType.GroupDetails, Utf8("-1;Team"))));
		assertEquals("", helper.determineGroupId(Message(DataMessageSegmentType.Text, Utf8("hi"))));
	}

	/**
	 * A CallerId segment (int64) names the sender and is stored as the alias of the sending user
	 * ext, so a later message from that ext without the segment is filed under the same caller id.
	 */
	@Test
	public void callerIdSegmentNamesTheSenderAndBecomesItsAlias()
	{
		long callerId = 442070000001L;
		byte[] withCallerId = Message(DataMessageSegmentType.CallerId, Long(callerId)).GetBytes();
		byte[] plain = Message(DataMessageSegmentType.Text, Utf8("hi")).GetBytes();

		PushDataHeader first = Header(Peer);
		assertEquals(callerId, helper.determineCallerId(first, withCallerId));
		assertEquals(callerId, first.getCallerId());

		PushDataHeader later = Header(Peer);
		assertEquals(callerId, helper.determineCallerId(later, plain));
		assertEquals(Peer, later.getCallerId());

		assertEquals(Me, helper.determineCallerId(Header(Me), plain));
	}

	private static PushDataHeader Header(long sender)
	{
		ByteBuffer header = ByteBuffer.allocate(PushDataHeader.Length).order(ByteOrder.LITTLE_ENDIAN);
		header.put(new byte[] { (byte) 0x8C, (byte) 0x9E, (byte) 0x8E, (byte) 0x9E, 0, 0x08 }).putLong(Me).putLong(sender);
		return new PushDataHeader(header.array());
	}

	private static RawDataMessage_v2 Message(DataMessageSegmentType type, byte[] payload)
	{
		RawDataMessage_v2 message = new RawDataMessage_v2();
		message.AddSegment(DataMessageSegmentType.Text.getProtocolValue(), Utf8("x"));
		message.AddSegment(type.getProtocolValue(), payload);
		return message;
	}

	private static byte[] Utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] Int(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	private static byte[] Long(long value)
	{
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
	}
}
