/*
 * Holds a screenshot segment, keeping the payload's first byte as its type for getType.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessageSegmentScreenshot extends DataMessageSegment {
	 protected byte type;
	 
	 
	 public DataMessageSegmentScreenshot(byte[] data){
		 super(DataMessageSegmentType.Screenshot.getProtocolValue(), data);
	 }
	 @Override
	 protected void HandleBytes(byte[] data) {
		 ByteBuffer bb = ByteBuffer.wrap(data);
		 bb.order(ByteOrder.LITTLE_ENDIAN);
		 // Only the first byte is read, so an empty payload throws ArrayIndexOutOfBoundsException.
		 type = data[0];

	 }
	 @Override
	 public String toString()
	 {
		 return "";
	 }

	 public byte getType()
	 {
		 return type;
	 }
	@Override
	public String GetTypeString() {
		return "Screenshot";
	}
}
