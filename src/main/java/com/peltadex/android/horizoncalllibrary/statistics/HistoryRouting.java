package com.peltadex.android.horizoncalllibrary.statistics;

/**
 * One page visit for the usage statistics: an is the page (activity code), st its start time while
 * the page is open and the stay in ms once it has ended.
 */
public class HistoryRouting
{
	private final String an;
	private long st;

	public HistoryRouting(String an, long st)
	{
		this.an = an;
		this.st = st;
	}

	public String getAn()
	{
		return an;
	}

	public long getSt()
	{
		return st;
	}

	public void setSt(long st)
	{
		this.st = st;
	}
}
