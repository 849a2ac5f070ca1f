package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Opens a v1 SMS upload on the voip router port (BasePort+3); the router answers one status byte,
 * then the salt (see ServerHub.PutUserSMS). 40 bytes, little-endian: MiniHeader(0x20) (8C 9E 8E 9E
 * 04 20), int64 session id, int64 user ext, 10-byte terminal id (zero padded), int64 key.
 */
public class RequestPutSMSSec
{
	public static final int Length = 40;
	public static final int Instruction = 0x20;
	public byte[] data = new byte[Length];

	public RequestPutSMSSec(long sessionId, long userExt, String terminalId, long key)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new MiniHeader(Instruction).data);
		buffer.putLong(sessionId);
		buffer.putLong(userExt);
		buffer.put(Arrays.copyOf(terminalId.getBytes(), 10));
		buffer.putLong(key);
	}
}
