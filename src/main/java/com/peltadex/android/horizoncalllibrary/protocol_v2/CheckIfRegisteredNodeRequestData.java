package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CheckIfRegistered request: destination ext 0, no generic slots, and registration data of one
 * little-endian int64 per user ext asked about (3 exts give 24 bytes).
 */
public class CheckIfRegisteredNodeRequestData extends NodeRequestData
{
	protected static final long NoDestExt = 0;

	public CheckIfRegisteredNodeRequestData(byte[] salt, Long[] userExts, boolean isRerouted)
	{
		ByteBuffer regData = ByteBuffer.allocate(userExts.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		for (Long userExt : userExts)
		{
			regData.putLong(userExt);
		}
		Header_v2 header = new Header_v2(salt, InstructionsNode.CheckIfRegistered, NoDestExt, regData.array(), isRerouted);
		headerBytes = header.getData();
	}
}
