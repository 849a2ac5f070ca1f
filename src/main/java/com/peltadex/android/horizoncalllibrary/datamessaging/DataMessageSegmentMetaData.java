package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Meta data segment: the friendly name and profile picture that belong to a conversation.
 * Payload (little-endian): int64 userExt, u8 nameLength, UTF-8 name, u8 picture type (0 none,
 * Jpeg or Png type byte), then the picture bytes.
 */
public class DataMessageSegmentMetaData extends DataMessageSegment
{
	protected long userExt;
	protected String friendlyName;
	protected byte pictureType;
	protected byte[] picture;

	public DataMessageSegmentMetaData(byte[] encodedBytes)
	{
		super(DataMessageSegmentType.MetaData.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(encodedBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		userExt = wrapped.getLong();
		byte[] nameBytes = new byte[wrapped.get() & 0xFF];
		wrapped.get(nameBytes);
		friendlyName = new String(nameBytes, StandardCharsets.UTF_8);
		pictureType = wrapped.get();
		picture = new byte[wrapped.remaining()];
		wrapped.get(picture);
	}

	/**
	 * @return the user ext (or group id) of the conversation the meta data is for.
	 */
	public long getUserExt()
	{
		return userExt;
	}

	/**
	 * @return the sender's friendly name, "" when none was sent.
	 */
	public String getFriendlyName()
	{
		return friendlyName;
	}

	/**
	 * @return the Jpeg or Png type byte of the picture, 0 when there is none.
	 */
	public byte getPictureType()
	{
		return pictureType;
	}

	public byte[] getPicture()
	{
		return picture;
	}

	@Override
	public String toString()
	{
		return userExt + ";" + friendlyName;
	}

	@Override
	public String GetTypeString()
	{
		return "MetaData";
	}
}
