/*
 * Value object for one stored message that implements IDbMessage. The main constructor rejects a
 * null number and, unless the number is an email address, rewrites it through
 * ServerHub.callDetails according to direction; the shorter constructor copies date into the
 * server date. Three shared marker instances are built with the no-argument constructor's blank
 * values, and since equals compares field values they equal one another, so only a reference
 * comparison tells them apart. The Future field is the one field that can change after
 * construction; it takes part in equals, hashCode and toString.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.util.concurrent.Future;

public class DbMessage implements IDbMessage {

    /**
     * Markers with blank fields; compare them with == because equals cannot separate them.
     */
    public static final IDbMessage TYPING_MESSAGE = new DbMessage();
    public static final IDbMessage RECALL_MESSAGE = new DbMessage();
    public static final IDbMessage NEW_JOINER_MESSAGE = new DbMessage();



	/**
	 * Holds the number after dialling rules or inbound completion were applied, not as passed in.
	 */
	protected final String number;
	protected final int direction;
	protected final String message;
	protected final byte type;
	protected final String date;
	/**
	 * Server-side date; equals date when the constructor without serverDate is used.
	 */
	protected final String date2;
	protected final int status;
	protected final boolean isNew;
	protected final String reference;
	protected final String reference2;
	protected final long messageId;
	protected final long headerId;
	private final boolean isCarbonCopy;
	
	/**
	 * Left null by the two field constructors; set by the Future constructor or
	 * setFutureMessageResult, and changing it changes hashCode and equals results.
	 */
	protected Future<IDbMessage> futureMessage;
	
	/**
	 * Directions 0 and 2 complete the number as inbound, 1 and 3 apply dialling rules, any other
	 * direction keeps it unchanged; email addresses are never rewritten.
	 */
	public DbMessage(String number, int direction, String message, byte type,
			String date, String serverDate, int status, boolean isNew, String reference, 
			String reference2, long messageId, long headerId, boolean isCarbionCopy) 
		throws IllegalArgumentException
	{
		// Checked first so the email test and number rewriting never see null.
		if(number == null)
			throw new IllegalArgumentException("Message Number cannot be null");

		if(ViewContactActivity.isNotAnEmailAddress(number)){
			switch(direction)
			{
			case 0:
			case 2:
				number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
				break;
				
			case 1:
			case 3:
				number = ServerHub.callDetails.ApplyDiallingRules(number);
				break;
			}
		}
		this.number = number;
		
		this.direction = direction;
		this.message = message;
		this.type = type;
		this.date = date;
		this.date2 = serverDate;
		this.status = status;
		this.isNew = isNew;
		this.reference = reference;
		this.reference2 = reference2;
		this.messageId = messageId;
		this.headerId = headerId;
		this.isCarbonCopy = isCarbionCopy;
	}
	/**
	 * Passes date twice, so date2 mirrors date.
	 */
	public DbMessage(String number, int direction, String message, byte type,
			String date, int status, boolean isNew, String reference, String reference2,
			long messageId, long headerId, boolean isCarbionCopy) {

		this(number, direction, message, type, date, date, status, isNew, reference, reference2, messageId, headerId, isCarbionCopy);
	}
	
	/**
	 * Blank fields around a pending result; the number skips the null check and the rewriting.
	 */
	public DbMessage(Future<IDbMessage> futureDownloadedMessage){
		this.futureMessage = futureDownloadedMessage;
		this.number = "";
		this.direction = 0;
		this.message = "";
		this.type = 0;
		this.date = "";
		this.date2 = "";
		this.status = 0;
		this.isNew = false;
		this.reference= "";
		this.reference2 = "";
		this.messageId = 0l;
		this.headerId = 0l;
		this.isCarbonCopy  = false;
	}
	
	/**
	 * Constructor behind the three marker instances.
	 */
	public DbMessage()
	{
		this.number = "";
		this.direction = 0;
		this.message = "";
		this.type = 0;
		this.date = "";
		this.date2 = "";
		this.status = 0;
		this.isNew = false;
		this.reference= "";
		this.reference2 = "";
		this.messageId = 0l;
		this.headerId = 0l;
		this.isCarbonCopy  = false;
	}
	
	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public int getDirection() {
		return direction;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public byte getType() {
		return type;
	}

	@Override
	public String getDate() {
		return date;
	}

	@Override
	public String getDate2() {
		return date2;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public String getReference() {
		return reference;
	}

	@Override
	public String getReference2() {
		return reference2;
	}

	/**
	 * Returns the stored text unchanged; no extra formatting is applied.
	 */
	@Override
	public String getFormattedMessage(){
		return message;
	}
	
	@Override
	public long getMessageId(){
		return messageId;
	}

	@Override
	public long getHeaderId(){
		return headerId;
	}
	
	@Override
	public Future<IDbMessage> getFutureMessageResult(){
		return futureMessage;
	}
	
	@Override
	public void setFutureMessageResult(Future<IDbMessage> lenghtyDownloadedMessage){
		this.futureMessage = lenghtyDownloadedMessage;
	}	
	

	@Override
	public boolean isCarbonCopy(){
		return this.isCarbonCopy;
	}
	
	/**
	 * Covers the same fields as equals, so equal messages hash alike; booleans add 1231 or 1237
	 * and each long folds its high 32 bits into the low ones.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((date2 == null) ? 0 : date2.hashCode());
		result = prime * result + direction;
		result = prime * result
				+ ((futureMessage == null) ? 0 : futureMessage.hashCode());
		// Example: headerId 5 has zero high bits, so it adds 5 ^ 0 = 5.
		result = prime * result + (int) (headerId ^ (headerId >>> 32));
		result = prime * result + (isCarbonCopy ? 1231 : 1237);
		result = prime * result + (isNew ? 1231 : 1237);
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
		result = prime * result + ((number == null) ? 0 : number.hashCode());
		result = prime * result
				+ ((reference == null) ? 0 : reference.hashCode());
		result = prime * result
				+ ((reference2 == null) ? 0 : reference2.hashCode());
		result = prime * result + status;
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal to a plain DbMessage even
		// with identical fields.
		if (getClass() != obj.getClass())
			return false;
		DbMessage other = (DbMessage) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (date2 == null) {
			if (other.date2 != null)
				return false;
		} else if (!date2.equals(other.date2))
			return false;
		if (direction != other.direction)
			return false;
		// Two Futures match only if the Future's own equals says so.
		if (futureMessage == null) {
			if (other.futureMessage != null)
				return false;
		} else if (!futureMessage.equals(other.futureMessage))
			return false;
		if (headerId != other.headerId)
			return false;
		if (isCarbonCopy != other.isCarbonCopy)
			return false;
		if (isNew != other.isNew)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (messageId != other.messageId)
			return false;
		if (number == null) {
			if (other.number != null)
				return false;
		} else if (!number.equals(other.number))
			return false;
		if (reference == null) {
			if (other.reference != null)
				return false;
		} else if (!reference.equals(other.reference))
			return false;
		if (reference2 == null) {
			if (other.reference2 != null)
				return false;
		} else if (!reference2.equals(other.reference2))
			return false;
		if (status != other.status)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "DbMessage [number=" + number + ", direction=" + direction
				+ ", message=" + message + ", type=" + type + ", date=" + date
				+ ", date2=" + date2 + ", status=" + status + ", isNew="
				+ isNew + ", reference=" + reference + ", reference2="
				+ reference2 + ", messageId=" + messageId + ", headerId="
				+ headerId + ", isCarbonCopy=" + isCarbonCopy
				+ ", futureMessage=" + futureMessage + "]";
	}
	
	

}
