package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents gps coordinates information segment for the gps coordinates segment type.
 *
 */
public class DataMessageSegmentGPSCoords extends DataMessageSegment {
	protected float gpsX;
	protected float gpsY;
	protected float zoom;
	protected int descriptionLength;
	protected String description;
	
	/**
	 * Converts data from a gps coordinates message into a gps coordinates segment object.
	 * @param encodedBytes The gps coordinates bytes.
	 */
	public DataMessageSegmentGPSCoords(byte[] encodedBytes) {
		super(DataMessageSegmentType.GpsCoords.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes) {
		ByteBuffer wrapped = ByteBuffer.wrap(encodedBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		gpsX = wrapped.getFloat();
		gpsY  = wrapped.getFloat();
		zoom = wrapped.getInt();
		descriptionLength = wrapped.getInt();
		byte[] descriptionBytes = new byte[descriptionLength];
		wrapped.get(descriptionBytes, 0, descriptionLength);
		description = new String(descriptionBytes);
	}

	@Override
	public String toString() {
		return String.valueOf(gpsX + ";" + gpsY + ";" + zoom);
	}

	/**
	 * @return the X coordinate of a gps location.
	 */
	public float getGpsX() {
		return gpsX;
	}

	/**
	 * @return the Y coordinate of a gps location.
	 */
	public float getGpsY() {
		return gpsY;
	}

	/**
	 * @return the gps location's description.
	 */
	public String getDescription() {
		return description;
	}

    /**
     * @return the gps location's zoom.
     */
	public float getZoom() {
		return zoom;
	}

    @Override
    public String GetTypeString() {
        return "GPS";
    }
}
