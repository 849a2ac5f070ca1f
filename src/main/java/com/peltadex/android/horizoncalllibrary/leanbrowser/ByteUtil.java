package com.peltadex.android.horizoncalllibrary.leanbrowser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads integers out of byte arrays in the protocol's byte order (little-endian).
 */
public class ByteUtil
{
	public static int getInt(byte[] bytes, int offset)
	{
		return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
