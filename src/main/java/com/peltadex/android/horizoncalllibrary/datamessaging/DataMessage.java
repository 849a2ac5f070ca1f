package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * A data message as read from (or destined for) the wire, tied to the user ext of the other party.
 * The plain form carries a display text, a type byte and an optional path; subclasses add the
 * data of their own segment types.
 */
public class DataMessage
{
	protected final String userExt;
	protected final byte type;
	protected final String text;
	protected String path;
	protected String from;

	/**
	 * An empty text message for the given user ext.
	 */
	public DataMessage(String userExt)
	{
		this(userExt, DataMessageSegmentType.Text.getProtocolValue(), "", null);
	}

	/**
	 * @param userExt the user ext of the other party of the message
	 * @param type the segment type byte that describes the message
	 * @param text the display text of the message
	 * @param path the file name or reference the message points at, or null
	 */
	public DataMessage(String userExt, byte type, String text, String path)
	{
		this.userExt = userExt;
		this.type = type;
		this.text = text;
		this.path = path;
	}

	/**
	 * @return the user ext of the other party of the message.
	 */
	public String GetDestinationExt()
	{
		return userExt;
	}

	/**
	 * @return the text of the From segment, or null if the message had none.
	 */
	public String GetFrom()
	{
		return from;
	}

	public void SetFrom(String from)
	{
		this.from = from;
	}

	public String GetPath()
	{
		return path;
	}

	public byte GetType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
