package com.peltadex.android.horizoncalllibrary.protocol_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The protocol's encoding of generic data and bodies: it keeps the length and undoes itself. */
public class DataMessageObfuscatorTest
{
	@Test
	public void encodingKeepsTheLengthChangesTheBytesAndDecodesBack()
	{
		byte[] plain = new byte[300];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) i;
		byte[] copy = plain.clone();
		DataMessageObfuscator obfuscator = new DataMessageObfuscator();

		byte[] wire = obfuscator.obfuscateByteArray(plain);

		assertEquals(plain.length, wire.length);
		assertFalse(Arrays.equals(plain, wire));
		assertArrayEquals(plain, obfuscator.deObfuscateByteArray(wire));
		// The copy taken before encoding shows plain was not altered in place.
		assertArrayEquals(copy, plain);
		// Empty input gives empty output.
		assertEquals(0, obfuscator.obfuscateByteArray(new byte[0]).length);
	}
}
