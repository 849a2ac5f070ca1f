package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.CompressionLevel;

/**
 * Surf request: instruction Surf, destination ext 0, file size 0, no registration data. The
 * generic slots are the given strings in order (SurfRequest sends the compression level as decimal
 * text, then "1" or "0" for VLA).
 */
public class SurfNodeRequestData extends NodeRequestData
{
	protected static final long NoDestExt = 0;
	protected static final int FileSize = 0;

	public SurfNodeRequestData(byte[] salt, CompressionLevel compressionLevel, boolean vlaEnabled, String[] genericData)
	{
		byte[][] genericBytes = new byte[genericData.length][];
		for (int i = 0; i < genericData.length; i++)
		{
			genericBytes[i] = genericData[i].getBytes();
		}
		Header_v2 header = new Header_v2(salt, InstructionsNode.Surf, NoDestExt, FileSize,
				(byte) genericBytes.length, genericBytes, new byte[0], false);
		headerBytes = header.getData();
	}
}
