package com.peltadex.android.horizoncalllibrary.voicemail;

/**
 * A voicemail file, described by its name "date_from_to[_duration].spx": fields are separated by
 * "_", the second is the sender, the third the receiver and an optional fourth the length in
 * seconds. A receiver of "00" marks a voicemail recorded for an anonymous callee.
 */
public class VoicemailEntry
{
	protected final String filename;
	protected final VoicemailType type;
	protected String from = "";
	protected String to = "";
	protected int duration;

	public VoicemailEntry(String filename, VoicemailType type)
	{
		this.filename = filename;
		this.type = type;

		String name = filename.replace(".spx", "");
		int folderEnd = name.lastIndexOf('/');
		if (folderEnd >= 0)
			name = name.substring(folderEnd + 1);
		String[] fields = name.split("_");
		if (fields.length > 1)
			from = fields[1];
		if (fields.length > 2)
			to = fields[2];
		if (fields.length > 3)
		{
			try
			{
				duration = Integer.parseInt(fields[3]);
			}
			catch (NumberFormatException ex)
			{
				duration = 0;
			}
		}
	}

	public String getFilename()
	{
		return filename;
	}

	public VoicemailType getType()
	{
		return type;
	}

	public String getFrom()
	{
		return from;
	}

	public String getTo()
	{
		return to;
	}

	/**
	 * @return the length in seconds, 0 when the name carries none.
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	 * @return true when the voicemail was recorded for the anonymous "00" conversation.
	 */
	public boolean IsAnonymousVoicemail()
	{
		return "00".equals(to);
	}
}
