package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Asks the v1 voip router (BasePort+3) to unregister this client; it answers one status byte (0xC8
 * = done). 40 bytes, little-endian: MiniHeader(0x23) (8C 9E 8E 9E 04 23), int64 session id, int64
 * user ext, 10-byte terminal id (zero padded), int64 billingId.
 */
public class RequestClientUnregister
{
	public static final int Length = 40;
	public static final int Instruction = 0x23;
	public byte[] data = new byte[Length];

	public RequestClientUnregister(long sessionId, long userExt, String terminalId, long billingId)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new MiniHeader(Instruction).data);
		buffer.putLong(sessionId);
		buffer.putLong(userExt);
		buffer.put(Arrays.copyOf(terminalId.getBytes(), 10));
		buffer.putLong(billingId);
	}
}
