package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The broker's answer to Ringing, after its 0xC8: 12 bytes, little-endian: uint16 UDP port, u8
 * caller id type, int64 caller id (the caller's ext), u8 call quality; then optionally u8 call
 * index (0 when not sent).
 */
public class ReplyRinging
{
	public int udpPort;
	public byte cidType;
	public long cid;
	public byte quality;
	public byte vCallIndex;

	/**
	 * bytes must hold at least 13 bytes; byte 12 is the call index.
	 */
	public ReplyRinging(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		udpPort = buffer.getShort() & 0xFFFF;
		cidType = buffer.get();
		cid = buffer.getLong();
		quality = buffer.get();
		vCallIndex = buffer.get();
	}
}
