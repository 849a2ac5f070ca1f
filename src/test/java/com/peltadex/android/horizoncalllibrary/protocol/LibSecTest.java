/*
 * Recomputes each LibSec signature with MessageDigest over bytes assembled by Be, Le and Sha1,
 * then compares byte for byte. The v2 header signature, the v1 salt signature and the URL
 * signatures each fix a field order and a byte order per field. A wrong order or width changes the
 * digest.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/**
 * The SHA-1 signatures the node and web servers check: the keys go in
 * big-endian, the PIN, salt and v1 key little-endian.
 */
public class LibSecTest
{
	/**
	 * K1 has eight distinct bytes so any byte-order mistake changes the digest; K3 is negative,
	 * covering bytes filled by the sign.
	 */
	private static final long K1 = 0x0102030405060708L, K2 = 11, K3 = -3, Pin = 1234;

	@Test
	public void v2HeaderSignatureIsSha1OfHeaderSaltBigEndianKeysAndLittleEndianPin() throws Exception
	{
		byte[] header = { 1, 2, 3, (byte) 0xFE };
		byte[] salt = { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 };

		byte[] expected = Sha1(header, salt, Be(K1), Be(K2), Be(K3), Le(Pin));

		assertArrayEquals(expected, LibSec.CreateSignature_v2(header, salt, K1, K2, K3, Pin));
	}

	@Test
	public void v1SaltSignatureTakesTheSaltAndKeyLittleEndian() throws Exception
	{
		int salt = 0x11223344;
		long destination = 447700900001L;
		// 0x11223344 in little-endian is 44 33 22 11.
		byte[] leSalt = { 0x44, 0x33, 0x22, 0x11 };

		// In v1 the keys come first, then the salt, then the destination.
		assertArrayEquals(Sha1(Be(K1), Be(K2), Be(K3), leSalt, Le(destination)), LibSec.CreateSignature(K1, K2, K3, salt, destination));
	}

	@Test
	public void urlSignaturesHashTheUtf8TextThenTheKeysAndAreSentAsUpperCaseHex() throws Exception
	{
		// é takes two bytes in UTF-8, so the text must be hashed as UTF-8.
		String url = "/userext/7/terminalid/T\u00e9/";
		byte[] text = url.getBytes(StandardCharsets.UTF_8);

		byte[] withPin = LibSec.CreateSignatureWithPIN(url, K1, K2, K3, Pin);
		assertArrayEquals(Sha1(text, Be(K1), Be(K2), Be(K3), Le(Pin)), withPin);
		assertArrayEquals(Sha1(text, Be(K1), Be(K2), Be(K3)), LibSec.CreateSignature(url, K1, K2, K3));

		// Hex is upper case with two digits per byte, and leading zeros are kept.
		assertEquals("00FFA10A", Convert.ByteArrayToHex(new byte[] { 0, (byte) 0xFF, (byte) 0xA1, 0x0A }));
		// A 20-byte SHA-1 digest gives 40 hex characters.
		assertEquals(40, Convert.ByteArrayToHex(withPin).length());
	}

	private static byte[] Be(long value)
	{
		return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array();
	}

	private static byte[] Le(long value)
	{
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
	}

	private static byte[] Sha1(byte[]... parts) throws Exception
	{
		// The parts are concatenated in argument order before hashing.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.write(part);
		return MessageDigest.getInstance("SHA-1").digest(all.toByteArray());
	}
}
