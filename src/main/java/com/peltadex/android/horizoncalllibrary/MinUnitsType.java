package com.peltadex.android.horizoncalllibrary;

/**
 * The charging category of a transfer. It picks which minimum charge applies when the traffic of a
 * socket is charged (see NodeUserInfo). It is used on the client only and never sent.
 */
public enum MinUnitsType
{
	Tcp,
	NotTcp,
	Sms,
	Text,
	Voice
}
