/*
 * Builds the outgoing request that sends a data message to one destination: a Header_v2 with the
 * PutDataMessage instruction, four generic parts and registration data, plus the message body
 * bytes, which are kept separately. The constructor does all the work and fills headerBytes and
 * messageBytes, which GetHeader and GetMessage then return. The registration data packs the
 * display name from preferences, the last message id and the recipient list.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PutDataNodeRequestData extends NodeRequestData
{
	private static final String logTag = PutDataNodeRequestData.class.getName();
	protected static final int FileSize = 0;
	/**
	 * Header_v2 always gets exactly four generic parts here; slots with nothing to carry are sent
	 * as empty byte arrays.
	 */
	protected static final byte GenericCount = 4;
	
	protected byte[] messageBytes;
	
	public PutDataNodeRequestData(byte[] salt, long destination, RawDataMessage_v2 message, long lastMessageId)
	{
		long [] recipients = new long[1];
		recipients[0] = destination;
		byte[] registrationData = GetRegistrationData(lastMessageId,recipients);
		String content = message.toString();
		// Byte length of the message text in the platform default charset, which can exceed its
		// character count.
		short contentLength = (short) content.getBytes().length;
		ByteBuffer bb = ByteBuffer.allocate(contentLength).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(content.getBytes());		
		RawDataMessageSegment_v2 creditSegment = message.GetSegmentByType(DataMessageSegmentType.CreditTransfer.getProtocolValue());
		RawDataMessageSegment_v2 emailTo = message.GetSegmentByType(DataMessageSegmentType.EmailTo.getProtocolValue());
		NodeRequestHelper requestHelper = new NodeRequestHelper();
		String callerId = requestHelper.GetCallerId(destination);
		byte[][] genericDataParts = null;
		// A credit transfer segment takes precedence over an EmailTo segment, and only one of them
		// fills slot 1; slot 3 always carries the caller id from NodeRequestHelper.
		if(creditSegment != null)
		{
			ByteBuffer bb2 = ByteBuffer.wrap(creditSegment.GetData()).order(ByteOrder.LITTLE_ENDIAN);
			// skip the leading 8 bytes before the amount
			bb2.getLong();
			// The amount follows the skipped 8 bytes as a little-endian int; for example, 250
			// becomes the three ASCII bytes "250" in slot 1.
			int creditAmount = bb2.getInt();
			String creditData = String.valueOf(creditAmount);
			ByteBuffer bb3 = ByteBuffer.allocate(creditData.length()).order(ByteOrder.LITTLE_ENDIAN);
			bb3.put(creditData.getBytes());
			genericDataParts = new byte[GenericCount][];
			genericDataParts[0] = bb.array();
			genericDataParts[1] = bb3.array();
			genericDataParts[2] = "".getBytes();
			genericDataParts[3] = callerId.getBytes();
		}
		else if(emailTo != null)
		{
			genericDataParts = new byte[GenericCount][];
			genericDataParts[0] = bb.array();
			genericDataParts[1] = emailTo.GetData();
			genericDataParts[2] = "".getBytes();
			genericDataParts[3] = callerId.getBytes();
		} else
		{
			genericDataParts = new byte[GenericCount][];
			genericDataParts[0] = bb.array();
			genericDataParts[1] = "".getBytes();
			genericDataParts[2] = "".getBytes();
			genericDataParts[3] = callerId.getBytes();
		}
		
		// message.GetLength() fills the header's size argument, while the body itself goes into
		// messageBytes.
		Header_v2 header = new Header_v2(salt,InstructionsNode.PutDataMessage,destination,message.GetLength(),(byte)GenericCount, genericDataParts, registrationData, false);
		headerBytes = header.getData();
		DataMessageObfuscator obfuscator = new DataMessageObfuscator();
		// The body is taken from message.GetBytes() and transformed before GetMessage hands it
		// out.
		messageBytes = obfuscator.obfuscateByteArray(message.GetBytes());
	}
	
	@Override
	public byte[] GetHeader()
	{
		return headerBytes;
	}
	
	public byte[] GetMessage()
	{
		return messageBytes;
	}
	/**
	 * Layout: one length byte, the name in UTF-8, the 8-byte lastMessageId, then 8 bytes per
	 * recipient, all little-endian. A four-character ASCII name with one recipient gives 1 + 4 + 8
	 * + 8 = 21 bytes.
	 */
	protected byte[] GetRegistrationData(long lastMessageId,long[] recipients)
	{
		String name = Preferences.getString(Preference.FriendlyName);
		// Names longer than 15 characters are cut to their first 11 characters plus " ...", which
		// gives exactly 15 characters.
		if(name.length() > 15)
		{
			name = name.substring(0,11) + " ...";
		}
		byte[] byteName = new byte[0];
		if(name.length() > 0)
		{
			try {
				byteName = name.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error getting bytes from friendly name");
			}
		}
		byte[] data = new byte[1 + byteName.length + 8 + 8 * recipients.length ];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte)byteName.length);
		if(byteName.length > 0)
			buffer.put(byteName);
		buffer.putLong(lastMessageId);
		for(int i = 0 ; i < recipients.length ; i++)
		{
			buffer.putLong(recipients[i]);
		}
		data = buffer.array();
		String bytes = Convert.ByteArrayToHex(data);
		Session.logMessage(logTag, "PutDataMessage registration data: " + bytes);
		return data;
	}
}
