package com.peltadex.android.horizoncalllibrary.protocol_v2;

/**
 * The node protocol's encoding of generic data, node replies and data message bodies. Byte i is
 * XORed with Key[i % 8], so the length never changes (Header_v2 sizes its buffer from the plain
 * lengths) and encoding twice gives back the input. Key = 5A C3 96 3C A5 69 0F F0.
 */
public class DataMessageObfuscator
{
	private static final byte[] Key = new byte[] { (byte) 0x5A, (byte) 0xC3, (byte) 0x96, (byte) 0x3C, (byte) 0xA5, (byte) 0x69, (byte) 0x0F, (byte) 0xF0 };

	public byte[] obfuscateByteArray(byte[] data)
	{
		return Apply(data);
	}

	public byte[] deObfuscateByteArray(byte[] data)
	{
		return Apply(data);
	}

	/**
	 * Returns a new array; the input is left as it was.
	 */
	private static byte[] Apply(byte[] data)
	{
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			result[i] = (byte) (data[i] ^ Key[i % Key.length]);
		}
		return result;
	}
}
