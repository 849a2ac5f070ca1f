// Stand-in for the Google Play licensing client and the licence server it asks (neither is
// served by any registry). It takes no key and reads no setting or date: every check is refused.
package com.google.android.vending.licensing;

/**
 * Asks the stand-in licence server whether this install is licensed. The answer, always
 * NOT_LICENSED, reaches the callback on the calling thread before checkAccess returns.
 */
public class LicenseChecker
{
	/**
	 * The server's "not licensed" answer.
	 */
	public static final int NOT_LICENSED = 0x0231;

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(NOT_LICENSED);
	}
}
