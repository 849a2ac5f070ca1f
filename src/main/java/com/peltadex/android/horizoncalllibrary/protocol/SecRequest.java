package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The 40-byte opening that the v1 requests share, little-endian: MiniHeader(instruction)
 * (8C 9E 8E 9E 04 instruction), int64 session id, int64 user ext, 10-byte terminal id (zero padded),
 * int64 key.
 */
final class SecRequest
{
	private SecRequest()
	{
	}

	/**
	 * Writes the opening at the start of data and returns the buffer positioned after it.
	 */
	static ByteBuffer Open(byte[] data, int instruction, long sessionId, long userExt, String terminalId, long key)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new MiniHeader(instruction).data);
		buffer.putLong(sessionId);
		buffer.putLong(userExt);
		buffer.put(Arrays.copyOf(terminalId.getBytes(), 10));
		buffer.putLong(key);
		return buffer;
	}
}
