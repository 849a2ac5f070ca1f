package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * What the callee sends first on the call-setup connection after an incoming-call push. 32 bytes,
 * little-endian: MiniHeader(4) (8C 9E 8E 9E 04 04), int64 conversation id, int64 number dialled,
 * 10-byte terminal id (zero padded). The broker answers 0xC8 and a ReplyRinging.
 */
public class Ringing
{
	public static final int Length = 32;
	public static final int Instruction = 4;
	private final byte[] data = new byte[Length];

	public Ringing(long sessionId, long numberDialled, String terminalId)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new MiniHeader(Instruction).data);
		buffer.putLong(sessionId);
		buffer.putLong(numberDialled);
		buffer.put(Arrays.copyOf(terminalId.getBytes(), 10));
	}

	public byte[] getData()
	{
		return data;
	}
}
