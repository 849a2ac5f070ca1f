package com.peltadex.android.horizoncalllibrary;

/**
 * What a Route request reserves: a call, or a surf session.
 */
public enum ReserveNodeType
{
	Call,
	Surf
}
