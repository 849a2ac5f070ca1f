package com.peltadex.android.horizoncalllibrary.support;

import java.util.Calendar;

/**
 * When a user was last seen (Horizon_Users Date) and with which status (1 = online).
 */
public class UserLastSeen
{
	protected final Calendar date;
	protected final int status;

	/**
	 * @param date the last-seen time, or null when unknown
	 * @param status the stored status, 1 meaning online
	 */
	public UserLastSeen(Calendar date, int status)
	{
		this.date = date;
		this.status = status;
	}

	public Calendar getDate()
	{
		return date;
	}

	public int getStatus()
	{
		return status;
	}
}
