// Part of the stand-in for the Google Play licensing client and its licence server (not served
// by any registry). See LicenseChecker.
package com.google.android.vending.licensing;

/**
 * Receives the answer of a licence check. The stand-in server only ever refuses, so refusal is
 * the only answer there is.
 */
public interface LicenseCheckerCallback
{
	/**
	 * @param reason why the licence was refused, e.g. LicenseChecker.NOT_LICENSED
	 */
	void dontAllow(int reason);
}
