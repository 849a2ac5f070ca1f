package com.peltadex.android.horizoncalllibrary.layout;

/**
 * Parts of the user's own profile that changed on the settings screen and still have to be sent
 * to contacts.
 */
public enum ProfileInfo
{
	FriendlyName,
	ProfilePicture
}
