/*
 * Decodes a 16-byte little-endian reply into four address bytes followed by three floats,
 * converting each address byte with Convert.ByteToInt so that getIpString can print them as a
 * dotted address.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyClientRouting {

	public static final int Length = 16;

	public byte[] ipAddress = new byte[4];
	public float[] coef = new float[3];

	int octet0;
	int octet1;
	int octet2;
	int octet3;

	public ReplyClientRouting(byte[] bytes) {

		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// Fills the four-byte ipAddress array, so the buffer position moves to 4, where the twelve
		// float bytes begin.
		bb.get(ipAddress);

		octet0 = Convert.ByteToInt(ipAddress[0]);
		octet1 = Convert.ByteToInt(ipAddress[1]);
		octet2 = Convert.ByteToInt(ipAddress[2]);
		octet3 = Convert.ByteToInt(ipAddress[3]);

		coef[0] = bb.getFloat();
		coef[1] = bb.getFloat();
		coef[2] = bb.getFloat();
	}

	public String getIpString() {
		return octet0 + "." + octet1 + "." + octet2 + "." + octet3;
	}

}
