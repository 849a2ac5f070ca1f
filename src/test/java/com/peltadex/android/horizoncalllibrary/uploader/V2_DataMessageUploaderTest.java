package com.peltadex.android.horizoncalllibrary.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGPSCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentMetaData;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payloads a sender writes are the layouts the receiver's segment classes read. */
@RunWith(RobolectricTestRunner.class)
public class V2_DataMessageUploaderTest
{
	/** GpsCoords: float latitude, float longitude, int32 zoom, int32 label length, label. */
	@Test
	public void gpsPayloadIsCoordinatesZoomAndLabel()
	{
		ByteBuffer expected = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		expected.putFloat(51.5f).putFloat(-0.25f).putInt(15).putInt(4).put("Home".getBytes(StandardCharsets.US_ASCII));

		assertArrayEquals(expected.array(), V2_DataMessageUploader.GpsBytes("51.5;-0.25;15", "Home"));

		DataMessageSegmentGPSCoords gps = new DataMessageSegmentGPSCoords(expected.array());
		assertEquals(51.5f, gps.getGpsX(), 0f);
		assertEquals(-0.25f, gps.getGpsY(), 0f);
		assertEquals(15f, gps.getZoom(), 0f);
		assertEquals("Home", gps.getDescription());
	}

	/** MetaData: int64 user ext, u8 name length, UTF-8 name, u8 picture type, picture. */
	@Test
	public void metaDataPayloadIsExtNamePictureTypeAndPicture()
	{
		byte[] name = new byte[200];
		java.util.Arrays.fill(name, (byte) 'n');
		name[0] = (byte) 0xC3;
		name[1] = (byte) 0xA9;
		String friendlyName = new String(name, StandardCharsets.UTF_8);
		byte png = DataMessageSegmentType.Png.getProtocolValue();
		ByteBuffer expected = ByteBuffer.allocate(8 + 1 + 200 + 1 + 2).order(ByteOrder.LITTLE_ENDIAN);
		expected.putLong(447700900001L).put((byte) 200).put(name).put(png).put(new byte[] { 7, 8 });

		assertArrayEquals(expected.array(), V2_DataMessageUploader.MetaDataBytes(447700900001L, friendlyName, png, new byte[] { 7, 8 }));

		DataMessageSegmentMetaData metaData = new DataMessageSegmentMetaData(expected.array());
		assertEquals(447700900001L, metaData.getUserExt());
		assertEquals(friendlyName, metaData.getFriendlyName());
		assertEquals(png, metaData.getPictureType());
		assertArrayEquals(new byte[] { 7, 8 }, metaData.getPicture());
	}
}
