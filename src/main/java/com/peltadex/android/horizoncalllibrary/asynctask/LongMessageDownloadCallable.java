package com.peltadex.android.horizoncalllibrary.asynctask;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentHelper;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.protocol.NodeProtocolStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

/**
 * Downloads a "long" data message (push instruction 0x0A) from the sender's node and stores it.
 * Request: MiniHeader with instruction 0x0A, then (little-endian) recipientUserExt, senderUserExt,
 * headerId, messageId, cdrToken and the instruction byte. The node answers one status byte; Ok is
 * followed by fileSize obfuscated body bytes, which the client acknowledges with Ok.
 */
public class LongMessageDownloadCallable implements Callable<IDbMessage>
{
	private static final String logTag = LongMessageDownloadCallable.class.getName();
	private static final int LongMessageInstruction = 0x0A;
	/**
	 * 6 bytes of MiniHeader, five 8-byte longs and the instruction byte: 6 + 40 + 1 = 47, so the
	 * request assumes MiniHeader data of exactly 6 bytes.
	 */
	private static final int RequestLength = 6 + 5 * 8 + 1;

	protected final TCPSocket socket;
	protected final PushDataHeader pushData;
	protected final byte instruction;

	/**
	 * @param socket a connected socket to the sender's node
	 * @param pushData the push header that announced the message
	 * @param instruction the status byte sent with the request
	 */
	public LongMessageDownloadCallable(TCPSocket socket, PushDataHeader pushData, byte instruction)
	{
		this.socket = socket;
		this.pushData = pushData;
		this.instruction = instruction;
	}

	/**
	 * @return the stored message, or null when nothing was downloaded.
	 */
	@Override
	public IDbMessage call() throws Exception
	{
		IDbMessage dbMessage = null;
		try
		{
			ByteBuffer request = ByteBuffer.allocate(RequestLength);
			// Byte order only affects the putLong values; the header bytes and the instruction
			// byte are copied as they are.
			request.order(ByteOrder.LITTLE_ENDIAN);
			request.put(new MiniHeader(LongMessageInstruction).data);
			request.putLong(pushData.GetRecipientUserExt());
			request.putLong(pushData.GetSenderUserExt());
			request.putLong(pushData.GetHeaderId());
			request.putLong(pushData.GetMessageId());
			request.putLong(pushData.GetCdrToken());
			request.put(instruction);
			socket.Send(request.array());

			byte status = socket.ReadByteWithTimeout(TCPSocket.ReceiveTimeout);
			// Any status other than Ok ends the call with null before a body is read; the socket
			// is still closed in finally.
			if (status != NodeProtocolStatus.Ok.getProtocolValue())
			{
				Session.logMessage(logTag, "Long message " + pushData.GetMessageId() + " refused with status " + status);
				return null;
			}

			// The body length comes from the push header, not from the node's reply, and Receive
			// is asked for exactly that many bytes.
			byte[] messageBytes = new byte[pushData.GetFileSize()];
			socket.Receive(messageBytes, 0, messageBytes.length, TCPSocket.ReceiveTimeout);
			// The Ok acknowledgement goes out before decoding and storing, so the node sees
			// success even if parsing fails afterwards.
			socket.Send(NodeProtocolStatus.Ok.getProtocolValue());

			messageBytes = new DataMessageObfuscator().deObfuscateByteArray(messageBytes);
			dbMessage = StoreMessage(messageBytes);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception downloading long message " + pushData.GetMessageId(), ex);
		}
		finally
		{
			socket.Close();
		}
		return dbMessage;
	}

	/**
	 * Writes the downloaded message to the database the way an ordinary pushed message is written.
	 */
	protected IDbMessage StoreMessage(byte[] messageBytes) throws IOException
	{
		// A message id already stored as incoming is not written again, and call then returns
		// null.
		if (Session.isMessageIdExistingIncoming(pushData.GetMessageId()))
			return null;

		DataMessageSegmentHelper helper = new DataMessageSegmentHelper();
		String date = Convert.GetGMTString(pushData.getReceivedDate());
		long number = helper.determineCallerId(pushData, messageBytes);
		String numberText = Long.toString(number);

		RawDataMessage_v2 rawDataMessage = new RawDataMessage_v2(numberText, messageBytes);
		DataMessage dataMessage = rawDataMessage.GetMessage(numberText);
		if (dataMessage == null)
			return null;

		boolean isCarbonCopy = helper.determineIsCarbonCopyFromCarbonCopySegment(messageBytes, number, pushData.GetRecipientUserExt(), rawDataMessage);
		String text = dataMessage.toString();
		byte type = dataMessage.GetType();
		String path = dataMessage.GetPath();
		IDbMessage dbMessage;
		long rowId;
		String conversationNumber = numberText;

		// A message that creates a group is stored under the group id taken from the message with
		// its pretty name, a caller id that is itself a group is stored with the From value, and
		// anything else is one-to-one.
		if (helper.isNewGroupMessage(rawDataMessage))
		{
			dbMessage = new GroupTextMessage(helper.determineGroupId(rawDataMessage), 0, text, type, date, date, 0, true, path,
					numberText, pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
			rowId = Session.WriteMessageToDb(dbMessage, helper.determineGroupPrettyName(rawDataMessage));
		}
		else if (GroupTextMessage.IsGroupMessage(numberText))
		{
			dbMessage = new GroupTextMessage(numberText, number, text, type, date, 0, true, path,
					pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
			rowId = Session.WriteMessageToDb(dbMessage, helper.determineFrom(rawDataMessage));
		}
		else
		{
			// A carbon copy is filed under the number returned for the carbon copy instead of the
			// caller id, e.g. caller 100 with carbon copy number 200 is stored under "200".
			long effectiveNumber = isCarbonCopy
					? helper.determineCarbonCopyFromCarbonCopyNumber(messageBytes, number, pushData.GetRecipientUserExt(), rawDataMessage)
					: number;
			conversationNumber = String.valueOf(effectiveNumber);
			dbMessage = new DbMessage(String.valueOf(effectiveNumber), 0, text, type, date, 0, true, path, "",
					pushData.GetMessageId(), pushData.GetHeaderId(), isCarbonCopy);
			rowId = Session.WriteMessageToDb(dbMessage);
		}

		helper.unpackAdvert(dataMessage, rowId);

		String conversation = helper.isNewGroupMessage(rawDataMessage) ? helper.determineGroupId(rawDataMessage) : conversationNumber;
		long chatId = Session.GetConversationId(conversation);
		// From is only written while the conversation key is still the caller id; in the example
		// above "200" differs from "100", so the From field is left alone.
		if (dataMessage.GetFrom() != null && conversationNumber.equals(numberText))
			Session.UpdateChatFromField(chatId, dataMessage.GetFrom());
		Session.UpdateChatLatestMessageDate(chatId, date);
		return dbMessage;
	}
}
