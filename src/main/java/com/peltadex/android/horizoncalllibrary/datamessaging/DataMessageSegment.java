package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * One decoded segment of a data message. The constructor hands the segment's payload bytes to
 * HandleBytes, where each subclass reads its own fields.
 */
public abstract class DataMessageSegment
{
	private final byte segmentType;

	/**
	 * @param type the segment type byte (see DataMessageSegmentType)
	 * @param encodedBytes the payload of the segment
	 */
	protected DataMessageSegment(byte type, byte[] encodedBytes)
	{
		segmentType = type;
		HandleBytes(encodedBytes);
	}

	/**
	 * Reads the segment's fields from its payload. Runs inside the base constructor, so subclass
	 * field initialisers have not run yet.
	 */
	protected abstract void HandleBytes(byte[] encodedBytes);

	/**
	 * @return the segment type byte.
	 */
	public byte GetType()
	{
		return segmentType;
	}

	/**
	 * @return a short name of the segment type.
	 */
	public abstract String GetTypeString();
}
