package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * Typing-or-seen signal from the other party of a conversation.
 */
public class DataMessageTypingOrSeen extends DataMessage
{
	protected final DataMessageSegmentTypingOrSeen typingOrSeenSegment;

	public DataMessageTypingOrSeen(String userExt, DataMessageSegmentTypingOrSeen typingOrSeenSegment)
	{
		super(userExt, DataMessageSegmentType.TypingOrSeen.getProtocolValue(), "", null);
		this.typingOrSeenSegment = typingOrSeenSegment;
	}

	/**
	 * @return the segment that says whether this is typing or seen.
	 */
	public DataMessageSegmentTypingOrSeen getTypingOrSeenSegment()
	{
		return typingOrSeenSegment;
	}
}
