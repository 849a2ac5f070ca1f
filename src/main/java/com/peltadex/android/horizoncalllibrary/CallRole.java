package com.peltadex.android.horizoncalllibrary;

/**
 * The side of a call this device is on: the one who dialled, or the one who was rung.
 */
public enum CallRole
{
	Caller,
	Callee
}
