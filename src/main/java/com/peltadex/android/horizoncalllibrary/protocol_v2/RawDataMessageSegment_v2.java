package com.peltadex.android.horizoncalllibrary.protocol_v2;

/**
 * One segment of a data message body: a DataMessageSegmentType byte and its payload. On the wire
 * it is u8 type, int32 LE payload length, payload (see RawDataMessage_v2).
 */
public class RawDataMessageSegment_v2
{
	public static final int HeaderLength = 5;

	private final byte type;
	private final byte[] data;

	public RawDataMessageSegment_v2(byte type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public byte GetType()
	{
		return type;
	}

	/**
	 * The payload, exactly GetLength bytes.
	 */
	public byte[] GetData()
	{
		return data;
	}

	public int GetLength()
	{
		return data.length;
	}
}
