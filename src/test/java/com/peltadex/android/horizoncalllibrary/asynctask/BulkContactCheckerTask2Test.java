package com.peltadex.android.horizoncalllibrary.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which contacts count as app users: the ext a contact number is asked as, and the numbers the node names. */
@RunWith(RobolectricTestRunner.class)
public class BulkContactCheckerTask2Test
{
	@Before
	public void UkUser()
	{
		Preferences.setInt(Preference.CountryCode, 44);
	}

	@Test
	public void contactNumbersAreAskedAsInternationalExts()
	{
		BulkContactCheckerTask2 applicableOnly = new BulkContactCheckerTask2(null, false, true);
		assertEquals(Long.valueOf(447700900123L), applicableOnly.ToUserExt("07700 900-123"));
		assertEquals(Long.valueOf(447700900123L), applicableOnly.ToUserExt("+44 7700 900123"));
		assertNull(applicableOnly.ToUserExt("12345"));
		assertNull(applicableOnly.ToUserExt("(none)"));
		assertEquals(Long.valueOf(12345L), new BulkContactCheckerTask2(null, false, false).ToUserExt("12345"));
	}

	@Test
	public void aNumberTheNodeNamesIsAnAppUserInEveryWrittenForm()
	{
		Session.AddNumberToAppUsers("07700 900123");
		Session.AddNumberToAppUsers("+447700900123");

		assertTrue(Session.IsAppUser("+44 7700 900123"));
		assertTrue(Session.IsAppUser("07700900123"));
		assertFalse(Session.IsAppUser("07700900124"));
		assertEquals(1, Collections.frequency(Session.GetAppUsers(), "00447700900123"));
	}
}
