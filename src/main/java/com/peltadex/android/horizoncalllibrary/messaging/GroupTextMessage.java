package com.peltadex.android.horizoncalllibrary.messaging;

/**
 * A message of a group conversation. The number is the group id; for an incoming message the
 * sending member's user ext is kept in reference2. Group ids start with 999 ("00999..." once
 * stored).
 */
public class GroupTextMessage extends DbMessage
{
	private static final String GroupPrefix = "999";

	public GroupTextMessage(String number, int direction, String message, byte type,
			String date, String serverDate, int status, boolean isNew, String reference,
			String reference2, long messageId, long headerId, boolean isCarbonCopy)
	{
		super(number, direction, message, type, date, serverDate, status, isNew, reference, reference2, messageId, headerId, isCarbonCopy);
	}

	public GroupTextMessage(String number, int direction, String message, byte type,
			String date, int status, boolean isNew, String reference, String reference2,
			long messageId, long headerId, boolean isCarbonCopy)
	{
		super(number, direction, message, type, date, status, isNew, reference, reference2, messageId, headerId, isCarbonCopy);
	}

	/**
	 * An incoming (direction 0) group message from the member groupMemberUserExt.
	 */
	public GroupTextMessage(String groupId, long groupMemberUserExt, String message, byte type,
			String date, int status, boolean isNew, String reference,
			long messageId, long headerId, boolean isCarbonCopy)
	{
		super(groupId, 0, message, type, date, status, isNew, reference, String.valueOf(groupMemberUserExt), messageId, headerId, isCarbonCopy);
	}

	/**
	 * True when the number, after a leading "+" or "00", starts with 999, e.g. "999000001",
	 * "+999000001" and "00999000001".
	 */
	public static boolean IsGroupMessage(String number)
	{
		if (number == null)
			return false;
		String digits = number;
		if (digits.startsWith("+"))
			digits = digits.substring(1);
		else if (digits.startsWith("00"))
			digits = digits.substring(2);
		return digits.startsWith(GroupPrefix);
	}
}
