package com.peltadex.android.horizoncalllibrary;

/**
 * How the provisioning screen activates: a new user with a web token, or an existing user migrated
 * with user ext and PIN.
 */
public enum ActivationType
{
	WebToken_NewUser,
	UserExtAndPin_MigrateUser
}
