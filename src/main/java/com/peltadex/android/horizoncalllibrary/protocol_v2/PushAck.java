/*
 * Decodes the fixed 44-byte little-endian part of a push acknowledgement: a 6-byte MiniHeader,
 * then sender, header id, message id and recipient as 8-byte values, a 4-byte recipient node and a
 * 2-byte generic data size. The constructor reads only this fixed part and leaves genericData
 * empty. The caller later passes the text that follows to parseGenericData, which stores it, runs
 * the inherited JSON parse and turns Session.messageReceivedDate into receivedDate. The
 * constructor also clears Session.messageReceivedDate and Session.typingSignal, so these shared
 * session values start fresh for each acknowledgement.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class PushAck extends PollingSocketRequest
{
	/**
	 * Size of the fixed part: 6 + 4×8 + 4 + 2 = 44 bytes; the generic data after it is not
	 * counted.
	 */
	public static final int Length = 44;
	protected final MiniHeader miniHeader;
	protected final long senderUserExt;
	protected final long headerId;
	protected final long messageId;
	protected final long recipientUserExt;
	protected final int recipientNodeId;
	/**
	 * Byte count of the generic text that follows the fixed part, as sent by the peer; nothing
	 * checks it against the text later passed to parseGenericData.
	 */
	protected final short genericDataSize;
	
	protected String genericData;
	public String getGenericData() { return genericData; }
	/**
	 * This variant has no date step: it only stores and parses the text, so receivedDate keeps its
	 * earlier value, which is null if it was never set.
	 */
	public void parseGenericData(String data, boolean sendCredit)
	{
		genericData = data;
		super.parseJson(this.genericData, sendCredit);
	}
	public void parseGenericData(String data)
	{
		genericData = data;
		parseGenericData(this.genericData,true);
		// Runs after the parse, so the date comes from whatever Session.messageReceivedDate holds
		// at that moment.
		setReceivedDate(Session.messageReceivedDate);
	}
	public short getGenericDataSize() { return genericDataSize; }
	
	public PushAck(byte[] data)
	{
		// Fields are read in wire order; an array shorter than Length makes ByteBuffer throw
		// BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] minHeaderBytes = new byte[6];
		buffer.get(minHeaderBytes);
		miniHeader = new MiniHeader(minHeaderBytes);
		senderUserExt = buffer.getLong();
		headerId = buffer.getLong();
		messageId = buffer.getLong();
		recipientUserExt = buffer.getLong();
		recipientNodeId = buffer.getInt();
		genericDataSize =  buffer.getShort();
		genericData = "";
		// Shared session state is reset here, so constructing a PushAck discards any date or
		// typing signal left by an earlier message.
		Session.messageReceivedDate = "";
		Session.typingSignal = -1;
	}
	public byte GetInstruction()
	{
		return miniHeader.instruction;
	}
	public long getSenderUserExt()
	{
		return senderUserExt;
	}
	public long getHeaderId()
	{
		return headerId;
	}
	public long getMessageId()
	{
		return messageId;
	}
	public long getRecipientUserExt()
	{
		return recipientUserExt;
	}
	public int getRecipientNodeId()
	{
		return recipientNodeId;
	}
	public MiniHeader getMiniHeader()
	{
		return miniHeader;
	}
	@Override
	public String toString() {
		return "PushAck [senderUserExt=" + senderUserExt + ", headerId="
				+ headerId + ", messageId=" + messageId
				+ ", recipientUserExt=" + recipientUserExt
				+ ", recipientNodeId=" + recipientNodeId
				+ ", genericDataSize=" + genericDataSize + ", genericData="
				+ genericData + ", miniHeader=" + miniHeader + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// genericData takes part in hashing and equality, so the hash changes once
		// parseGenericData replaces it; receivedDate is left out of both.
		result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + genericDataSize;
		result = prime * result + (int) (headerId ^ (headerId >>> 32));
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
		result = prime * result + ((miniHeader != null) ? miniHeader.hashCode() : 0);
		result = prime * result + recipientNodeId;
		result = prime * result + (int) (recipientUserExt ^ (recipientUserExt >>> 32));
		result = prime * result + (int) (senderUserExt ^ (senderUserExt >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PushAck other = (PushAck) obj;
		if (genericData == null) {
			if (other.genericData != null) {
				return false;
			}
		} else if (!genericData.equals(other.genericData)) {
			return false;
		}
		if (genericDataSize != other.genericDataSize) {
			return false;
		}
		if (headerId != other.headerId) {
			return false;
		}
		if (messageId != other.messageId) {
			return false;
		}
		if (miniHeader == null) {
			if (other.miniHeader != null) {
				return false;
			}
		} else if (!miniHeader.equals(other.miniHeader)) {
			return false;
		}
		if (recipientNodeId != other.recipientNodeId) {
			return false;
		}
		if (recipientUserExt != other.recipientUserExt) {
			return false;
		}
		if (senderUserExt != other.senderUserExt) {
			return false;
		}
		return true;
	}
	
	private Calendar receivedDate;

	public Calendar getReceivedDate() {
		return receivedDate;
	}

	/**
	 * Expects ten digits MMddHHmmss; any other length, null or empty text gives the current time
	 * instead, and ten characters that are not all digits make parseInt throw
	 * NumberFormatException. The year comes from the local calendar. The local zone and daylight
	 * offsets are added in whole hours, with the remainder truncated, so a +5:30 zone adds 5.
	 * Example: "0315142005" in a UTC+2 zone without daylight saving gives March 15, 16:20:05.
	 */
	public void setReceivedDate(String receivedDate) {
		if(Strings.isNotNullAndNotEmpty(receivedDate) && receivedDate.length() == 10){
			int month = Integer.parseInt(receivedDate.substring(0, 2));
			int day = Integer.parseInt(receivedDate.substring(2, 4));
			int hour = Integer.parseInt(receivedDate.substring(4, 6));
			int minute = Integer.parseInt(receivedDate.substring(6, 8));
			int second = Integer.parseInt(receivedDate.substring(8, 10));
	
			//create calendar from our timezone
			this.receivedDate = Calendar.getInstance(TimeZone.getDefault());
			int rawOffsetInHr = (this.receivedDate.get(Calendar.ZONE_OFFSET) +  this.receivedDate.get(Calendar.DST_OFFSET))/(1000*60*60);
			hour = hour + rawOffsetInHr;
			// Calendar months are zero-based, hence month - 1; the default lenient calendar rolls
			// an hour of 24 or more into the next day.
			this.receivedDate.set(this.receivedDate.get(Calendar.YEAR), month - 1, day, hour, minute, second);
			this.receivedDate.setTimeZone(TimeZone.getDefault());
		} else{
			this.receivedDate = Calendar.getInstance();
		}
	}
}
