package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Progress media segment: a caller's own ring-back tune. Payload: u8 nameLength, UTF-8 original
 * file name (ending .mp3 or .spx), then the file bytes.
 */
public class DataMessageSegmentProgressMedia extends DataMessageSegment
{
	protected String progressMediaFileName;
	protected byte[] fileData;

	public DataMessageSegmentProgressMedia(byte[] encodedBytes)
	{
		super(DataMessageSegmentType.ProgressMedia.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes)
	{
		ByteBuffer wrapped = ByteBuffer.wrap(encodedBytes);
		byte[] nameBytes = new byte[wrapped.get() & 0xFF];
		wrapped.get(nameBytes);
		progressMediaFileName = new String(nameBytes, StandardCharsets.UTF_8);
		fileData = new byte[wrapped.remaining()];
		wrapped.get(fileData);
	}

	/**
	 * @return the file name the sender gave the progress media.
	 */
	public String getProgressMediaFileName()
	{
		return progressMediaFileName;
	}

	public byte[] getFileData()
	{
		return fileData;
	}

	@Override
	public String toString()
	{
		return progressMediaFileName;
	}

	@Override
	public String GetTypeString()
	{
		return "ProgressMedia";
	}
}
