/*
 * Decodes the fixed 56-byte little-endian header of an incoming data push. It reads a 6-byte
 * MiniHeader, then recipient, sender, header id, message id and a cdr token as 8-byte values, then
 * sender node and file size as 4-byte values and a 2-byte generic data size. The generic text that
 * follows is supplied later through parseGenericData, which stores it, runs the inherited JSON
 * parse and derives receivedDate from Session.messageReceivedDate. Unlike PushAck, the constructor
 * does not reset that session value. callerId is not read from the bytes and is set separately
 * through setCallerId.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class PushDataHeader extends PollingSocketRequest
{
	/**
	 * 6 + 5×8 + 4 + 4 + 2 = 56 bytes of fixed header before the generic data.
	 */
	public static final int Length = 56;
	protected final MiniHeader miniHeader;
	protected final long recipientUserExt;
	protected final long senderUserExt;
	protected final long headerId;
	protected final long messageId;
	protected final long cdrToken;
	protected final int senderNodeId;
	/**
	 * File size as received; the size of the generic text is kept apart in genericDataSize.
	 */
	protected final int fileSize;
	protected final short genericDataSize;
	/**
	 * Not read from the bytes and not used by equals or hashCode; only setCallerId changes it.
	 */
	private long callerId;
	
	private String genericData;
	public String getGenericData() { return genericData; }
	/**
	 * This overload only stores and parses the text; receivedDate is not touched, so it stays null
	 * unless the other overload or setReceivedDate has run.
	 */
	public void parseGenericData(String data, boolean sendCredit)
	{
		genericData = data;
		super.parseJson(this.genericData, sendCredit);
	}
	public void parseGenericData(String data)
	{
		genericData = data;
		parseGenericData(this.genericData, true);
		// Reads the shared Session.messageReceivedDate after parsing. The constructor never clears
		// it, so a value from an earlier message is used if nothing has replaced it since.
		setReceivedDate(Session.messageReceivedDate);
	}
	public short getGenericDataSize() { return genericDataSize; }
	
	public PushDataHeader(byte[] data)
	{
		// The field order differs from PushAck, because recipient comes before sender here; an
		// array shorter than Length makes ByteBuffer throw BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] minHeaderBytes = new byte[6];
		buffer.get(minHeaderBytes);
		miniHeader = new MiniHeader(minHeaderBytes);
		recipientUserExt = buffer.getLong();
		senderUserExt = buffer.getLong();
		headerId = buffer.getLong();
		messageId = buffer.getLong();
		cdrToken = buffer.getLong();
		senderNodeId = buffer.getInt();
		fileSize = buffer.getInt();
		genericDataSize = buffer.getShort();
		genericData = "";
	}
	public byte GetInstruction()
	{
		return miniHeader.instruction;
	}
	public long GetRecipientUserExt()
	{
		return recipientUserExt;
	}
	public long GetSenderUserExt()
	{
		return senderUserExt;
	}
	public long GetHeaderId() 
	{
		return headerId;
	}
	public long GetMessageId()
	{
		return messageId;
	}
	public long GetCdrToken()
	{
		return cdrToken;
	}
	public int GetSenderNodeId()
	{
		return senderNodeId;
	}
	public int GetFileSize()
	{
		return fileSize;
	}
	@Override
	public String toString() {
		return "PushData_v2 [miniHeader=" + miniHeader + ", recipientUserExt="
				+ recipientUserExt + ", senderUserExt=" + senderUserExt
				+ ", headerId=" + headerId + ", messageId=" + messageId
				+ ", cdrToken=" + cdrToken + ", senderNodeId=" + senderNodeId
				+ ", fileSize=" + fileSize + ", genericDataSize="
				+ genericDataSize + ", genericData=" + genericData + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (cdrToken ^ (cdrToken >>> 32));
		result = prime * result + fileSize;
		// Because genericData is hashed, the hash of an instance changes after parseGenericData,
		// so it should not be a map key across that call.
		result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + genericDataSize;
		result = prime * result + (int) (headerId ^ (headerId >>> 32));
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
		result = prime * result + ((miniHeader != null) ? miniHeader.hashCode() : 0);
		result = prime * result + (int) (recipientUserExt ^ (recipientUserExt >>> 32));
		result = prime * result + senderNodeId;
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
		PushDataHeader other = (PushDataHeader) obj;
		if (cdrToken != other.cdrToken) {
			return false;
		}
		if (fileSize != other.fileSize) {
			return false;
		}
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
		if (recipientUserExt != other.recipientUserExt) {
			return false;
		}
		if (senderNodeId != other.senderNodeId) {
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
	 * Uses the same MMddHHmmss parse as PushAck. Example: "1231230000" in a UTC+1 zone gives hour
	 * 24, which the lenient calendar turns into January 1, 00:00 of the following year, since the
	 * year is taken from the current date. Text that is null, empty or not ten characters long
	 * falls back to the current time.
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
			this.receivedDate.set(this.receivedDate.get(Calendar.YEAR), month - 1, day, hour, minute, second);
			this.receivedDate.setTimeZone(TimeZone.getDefault());
		} else{
			this.receivedDate = Calendar.getInstance();
		}
	}
	public long getCallerId()
	{
		return callerId;
	}
	public void setCallerId(long callerId)
	{
		this.callerId = callerId;
	}
}
