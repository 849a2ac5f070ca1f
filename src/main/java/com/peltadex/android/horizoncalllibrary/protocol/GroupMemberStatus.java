package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * The role a group member is shown with.
 */
public enum GroupMemberStatus
{
	Owner,
	Admin
}
