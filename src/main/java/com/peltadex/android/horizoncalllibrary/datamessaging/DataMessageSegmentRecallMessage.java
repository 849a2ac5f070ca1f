package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Recall segment: the payload is the message id (int64, little-endian) of the message the sender
 * takes back.
 */
public class DataMessageSegmentRecallMessage extends DataMessageSegment
{
	protected long recallMessageId;

	public DataMessageSegmentRecallMessage(byte[] encodedBytes)
	{
		super(DataMessageSegmentType.RecallMessage.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(encodedBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		recallMessageId = wrapped.getLong();
	}

	/**
	 * @return the message id of the message to recall.
	 */
	public long getRecallMessageId()
	{
		return recallMessageId;
	}

	@Override
	public String toString()
	{
		return String.valueOf(recallMessageId);
	}

	@Override
	public String GetTypeString()
	{
		return "RecallMessage";
	}
}
