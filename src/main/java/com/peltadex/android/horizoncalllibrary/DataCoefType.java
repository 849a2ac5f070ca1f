package com.peltadex.android.horizoncalllibrary;

/**
 * Which data coefficient a charge uses: the one from the user info (Default) or the one the node
 * last pushed for real-time traffic (RealTime).
 */
public enum DataCoefType
{
	Default,
	RealTime
}
