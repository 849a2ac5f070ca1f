/*
 * Holds the 12-byte mini header that starts each v2 message. Either it wraps received bytes,
 * taking the instruction from byte 5, or it writes a fresh header with a fixed marker, version,
 * device class and body length. Header_v2 builds one of these and writes its bytes to the front of
 * its buffer.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MiniHeader_v2 {

	public static final int Length = 12;
	
	public final static int version = 0x02020E00;
	public final static short DeviceClass = 4;
	public byte[] data = new byte[Length];
	public byte instruction;
	
	/**
	 * Keeps the caller's array itself, not a copy. The array needs at least 6 bytes for the
	 * instruction read.
	 */
	public MiniHeader_v2(byte[] data) {
		this.data = data;
		this.instruction = this.data[5];
	}

	/**
	 * Layout: 4 marker bytes, 4-byte version, 2-byte device class, 2-byte length, which is Length
	 * 12. In this layout byte 5 lies inside the version field. instruction stays 0 here.
	 */
	public MiniHeader_v2(short length) {
		// prepare the byte message to send to server
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.put((byte) 0x8C);
		bb.put((byte) 0x9E);
		bb.put((byte) 0x8E);
		bb.put((byte) 0x9E);
		bb.putInt(version);
		bb.putShort(DeviceClass);
		// The body length excludes these 12 bytes, since Header_v2 adds Length to it when sizing
		// the message.
		bb.putShort(length);
	}

	/**
	 * Accepts the marker 8C 9E 8E 9E, the one the length constructor writes.
	 */
	public boolean ValidateHeader() {
		if (data[0] == (byte) 0x8C && data[1] == (byte) 0x9E
				&& data[2] == (byte) 0x8E && data[3] == (byte) 0x9E) {
			return true;
		}
		return false;
	}

	/**
	 * Combines the byte contents and the instruction, matching the fields equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + instruction;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MiniHeader_v2 other = (MiniHeader_v2) obj;
		if (!Arrays.equals(data, other.data))
			return false;
		if (instruction != other.instruction)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MiniHeader_v2 [data=" + Arrays.toString(data)
				+ ", instruction=" + instruction + "]";
	}

	
}
