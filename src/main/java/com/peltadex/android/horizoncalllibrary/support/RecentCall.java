package com.peltadex.android.horizoncalllibrary.support;

/**
 * One call for the Recent_Calls table. The type is stored as text ("Dialled", "Answered",
 * "Missed", "MissedOutbound"); the recents screen filters missed calls with LIKE '%Missed%'.
 */
public class RecentCall
{
	protected final CallType type;
	protected final String number;
	protected final int duration;
	protected final int units;
	protected final int dataUsed;

	/**
	 * @param type how the call went
	 * @param number the other party's number
	 * @param duration call length in seconds
	 * @param units units charged, in hundredths
	 * @param dataUsed bytes sent and received
	 */
	public RecentCall(CallType type, String number, int duration, int units, int dataUsed)
	{
		this.type = type;
		this.number = number;
		this.duration = duration;
		this.units = units;
		this.dataUsed = dataUsed;
	}

	public String GetTypeString()
	{
		switch (type)
		{
		case DIALLED:
			return "Dialled";
		case ANSWERED:
			return "Answered";
		case MISSED:
			return "Missed";
		default:
			return "MissedOutbound";
		}
	}

	public String GetNumber()
	{
		return number;
	}

	public int GetDuration()
	{
		return duration;
	}

	public int GetUnits()
	{
		return units;
	}

	public int GetDataUsed()
	{
		return dataUsed;
	}
}
