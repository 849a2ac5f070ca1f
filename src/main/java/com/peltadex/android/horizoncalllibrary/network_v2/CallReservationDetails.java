package com.peltadex.android.horizoncalllibrary.network_v2;

/**
 * What the call screen knows about the party of the active call: whether a line (off-net) call was
 * allowed and whether this is one.
 */
public class CallReservationDetails
{
	private final boolean allowLine;
	private final boolean lineCall;

	public CallReservationDetails(boolean allowLine, boolean lineCall)
	{
		this.allowLine = allowLine;
		this.lineCall = lineCall;
	}

	public boolean isLineCall()
	{
		return lineCall;
	}
}
