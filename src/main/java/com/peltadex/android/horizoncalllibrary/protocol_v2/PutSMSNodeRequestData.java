/*
 * Builds a PutSms request header whose single generic part is the SMS text, with file size 0 and
 * empty registration data. The constructor copies the finished header bytes into headerBytes,
 * which the base class holds.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.telephony.SmsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PutSMSNodeRequestData extends NodeRequestData
{
	protected static final int FileSize = 0;
	protected static final byte[] registrationData = new byte[0];
	
	public PutSMSNodeRequestData(byte[] salt, long destination,
			String message)
	{
		byte genericCount = 1;
		byte[][] genericData = GetByteArray(message.length(), message);
		Header_v2 header = new Header_v2(salt,InstructionsNode.PutSms,destination,(int)FileSize,genericCount,genericData,registrationData,false);
		headerBytes = new byte[header.getData().length];
		ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(header.getData());
	}

	protected ArrayList<String> GetSMSParts(String message)
	{
		SmsManager smsManager = SmsManager.getDefault();
		// Uses the platform SmsManager to split the text into pieces that each fit one SMS.
		ArrayList<String> parts = smsManager.divideMessage(message);
		return parts;
	}
	
	/**
	 * The single part holds messageBody's bytes in the platform default charset, so non-ASCII text
	 * yields more bytes than message.length().
	 */
	protected byte[][] GetByteArray(int size,String messageBody)
	{
		byte[][] genericData = new byte[1][];
		ByteBuffer buffer = ByteBuffer.allocate(messageBody.getBytes().length).order(ByteOrder.LITTLE_ENDIAN);
		genericData[0] = buffer.put(messageBody.getBytes()).array();
		
		return genericData;
	}
}
