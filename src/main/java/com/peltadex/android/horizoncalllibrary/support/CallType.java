package com.peltadex.android.horizoncalllibrary.support;

/**
 * How a call ended up in the call history.
 */
public enum CallType
{
	DIALLED,
	ANSWERED,
	MISSED,
	MISSED_OUTBOUND
}
