package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * Recall message: the sender takes back one of its earlier messages.
 */
public class DataMessageRecallMessage extends DataMessage
{
	protected final DataMessageSegmentRecallMessage recallMessageSegment;

	public DataMessageRecallMessage(String userExt, DataMessageSegmentRecallMessage recallMessageSegment)
	{
		super(userExt, DataMessageSegmentType.RecallMessage.getProtocolValue(), "", null);
		this.recallMessageSegment = recallMessageSegment;
	}

	/**
	 * @return the segment naming the message to recall.
	 */
	public DataMessageSegmentRecallMessage getRecallMessageSegment()
	{
		return recallMessageSegment;
	}
}
