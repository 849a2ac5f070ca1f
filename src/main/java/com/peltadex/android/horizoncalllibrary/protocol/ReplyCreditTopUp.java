package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The voice server's 5-byte answer to a top-up: u8 reply code (0 = done), float32 LE new credit
 * balance in currency units.
 */
public class ReplyCreditTopUp
{
	public static final int Length = 5;
	public byte replyCode;
	public float creditBalance;

	public ReplyCreditTopUp(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		replyCode = buffer.get();
		creditBalance = buffer.getFloat();
	}
}
