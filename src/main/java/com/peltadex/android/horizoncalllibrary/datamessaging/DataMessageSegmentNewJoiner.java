package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * New joiner segment: the payload is the user ext (int64, little-endian) of a user who has just
 * joined.
 */
public class DataMessageSegmentNewJoiner extends DataMessageSegment
{
	protected long newJoinerUserExt;

	public DataMessageSegmentNewJoiner(byte[] encodedBytes)
	{
		super(DataMessageSegmentType.NewJoiner.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(encodedBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		newJoinerUserExt = wrapped.getLong();
	}

	/**
	 * @return the user ext of the user who joined.
	 */
	public long getNewJoinerUserExt()
	{
		return newJoinerUserExt;
	}

	@Override
	public String toString()
	{
		return String.valueOf(newJoinerUserExt);
	}

	@Override
	public String GetTypeString()
	{
		return "NewJoiner";
	}
}
