package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * Typing-or-seen segment: one payload byte, 1 when the sender is typing and 0 when the sender has
 * seen the conversation.
 */
public class DataMessageSegmentTypingOrSeen extends DataMessageSegment
{
	protected boolean typingAndSeen;

	public DataMessageSegmentTypingOrSeen(byte[] encodedBytes)
	{
		super(DataMessageSegmentType.TypingOrSeen.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes)
	{
		typingAndSeen = encodedBytes.length > 0 && encodedBytes[0] == 1;
	}

	/**
	 * @return true for typing, false for seen.
	 */
	public boolean getTypingAndSeen()
	{
		return typingAndSeen;
	}

	@Override
	public String toString()
	{
		return String.valueOf(typingAndSeen);
	}

	@Override
	public String GetTypeString()
	{
		return "TypingOrSeen";
	}
}
