/*
 * Builds or wraps a six-byte header made of four marker bytes, the value 4, and an instruction
 * byte. One constructor fills the header from an instruction ID, the other wraps an existing
 * array, and ValidateHeader checks the markers.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MiniHeader 
{
	public static int Length = 6;
	public byte[] data = new byte[Length];
	public byte instruction;

	public MiniHeader(int instructionID)
	{
		ByteBuffer bytebuffer = ByteBuffer.wrap(data);
		bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// The constant exceeds Integer.MAX_VALUE, so intValue keeps its low 32 bits. Written
		// little-endian, those bits are 8C 9E 8E 9E, the bytes ValidateHeader tests.
		Long x = Long.valueOf(2660146828L);
		
		byte[] tmp = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(x.intValue()).array();

		bytebuffer.put(tmp[0]);
		bytebuffer.put(tmp[1]);
		bytebuffer.put(tmp[2]);
		bytebuffer.put(tmp[3]);
		bytebuffer.put((byte)4);
		// The cast keeps only the low 8 bits, so 255 is stored as -1.
		bytebuffer.put((byte)instructionID);
		instruction = (byte)instructionID;

	}

	/**
	 * Keeps the given array itself, not a copy. The array needs at least six bytes, or data[5]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public MiniHeader(byte[] array)
	{
		this.data = array;
		instruction = this.data[5];
	}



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
		MiniHeader other = (MiniHeader) obj;
		if (!Arrays.equals(data, other.data))
			return false;
		if (instruction != other.instruction)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MiniHeader [data=" + Arrays.toString(data) + ", instruction="
				+ instruction + "]";
	}

	/**
	 * Tests only bytes 0 to 3; bytes 4 and 5 are not checked.
	 */
	public boolean ValidateHeader()
	{
		if(		(this.data[0] == (byte)0x8C) && 
				(this.data[1] == (byte)0x9E) && 
				(this.data[2] == (byte)0x8E) && 
				(this.data[3] == (byte)0x9E) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
}
