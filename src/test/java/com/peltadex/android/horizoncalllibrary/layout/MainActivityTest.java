/*
 * Calls MainActivity.CheckLicence under Robolectric and checks the outcome: LicenceCheckSuccessful
 * stays false and Session holds NOT_LICENSED. That status, with its time stamp, is also the last
 * field of the phone data sent to the node.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.vending.licensing.LicenseChecker;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's rules that other parts rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void licenceCheckIsRefusedAndTheRefusalGoesToTheNodeInThePhoneData()
	{
		MainActivity.CheckLicence();

		assertFalse(Preferences.getBoolean(Preference.LicenceCheckSuccessful));
		assertEquals(LicenseChecker.NOT_LICENSED, Session.LicenceStatus);
		// Both values are read back from Session, so the check holds whatever time stamp
		// CheckLicence stored.
		assertTrue(NodeRequestHelper.GetPhoneData().endsWith(";" + LicenseChecker.NOT_LICENSED + "," + Session.LicenceTimeStamp + ";"));
	}
}
