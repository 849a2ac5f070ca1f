/*
 * Builds MiniHeader_v2 either from a length or from received bytes, then checks its bytes, its
 * instruction byte and ValidateHeader's check of the four marker bytes. The v1 MiniHeader is also
 * shown to validate.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import org.junit.Test;

/** The 12-byte mini header that opens every node request, and the marker a reply must carry. */
public class MiniHeaderTest
{
	@Test
	public void requestHeaderIsMarkerVersionDeviceClassAndLengthLittleEndian()
	{
		MiniHeader_v2 header = new MiniHeader_v2((short) 0x0134);

		// After the marker come the version 00 0E 02 02 and 04 00, then the length 0x0134 in
		// little-endian as 34 01.
		assertArrayEquals(new byte[] { (byte) 0x8C, (byte) 0x9E, (byte) 0x8E, (byte) 0x9E, 0x00, 0x0E, 0x02, 0x02, 0x04, 0x00, 0x34, 0x01 },
				header.data);
		assertEquals(MiniHeader_v2.Length, header.data.length);
	}

	@Test
	public void headersTheAppBuildsValidateAndTheSixthByteIsTheInstruction()
	{
		// Six bytes are enough for a reply: the marker, a zero, and the instruction at index 5.
		MiniHeader_v2 reply = new MiniHeader_v2(new byte[] { (byte) 0x8C, (byte) 0x9E, (byte) 0x8E, (byte) 0x9E, 0, 7 });
		assertTrue(reply.ValidateHeader());
		assertEquals(7, reply.instruction);
		assertTrue(new MiniHeader_v2((short) 0).ValidateHeader());
		assertTrue(new MiniHeader(0x22).ValidateHeader());

		// The same four marker bytes in another order fail, so their order matters.
		assertFalse(new MiniHeader_v2(new byte[] { (byte) 0x9E, (byte) 0x8E, (byte) 0x9E, (byte) 0x8C, 0, 7 }).ValidateHeader());
	}
}
