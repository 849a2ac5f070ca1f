package com.peltadex.android.horizoncalllibrary.support;

/**
 * Why the conversation screen was opened, i.e. what it does first.
 */
public enum StartType
{
	NONE,
	MESSAGE,
	SMS,
	SMS_INVITE,
	TAKE_PICTURE,
	TAKE_VIDEO,
	VOICEMAIL,
	GET_LOCATION,
	SELECT_PICTURE,
	SELECT_VIDEO,
	SELECT_FILE,
	SHARED_MESSAGE,
	SHARED_FILE
}
