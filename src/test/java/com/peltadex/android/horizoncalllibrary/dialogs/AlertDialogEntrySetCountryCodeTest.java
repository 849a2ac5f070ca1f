/*
 * Drives the main screen's country code dialog with Robolectric. Preferences mark the app as
 * configured and past its welcome and tutorial screens, then the dialog is shown directly on the
 * built main activity. Answer fills it twice: first with a code that must be refused, then with
 * one that must be stored.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The country code question the main screen asks: only a listed code is kept. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogEntrySetCountryCodeTest
{
	@Test
	public void onlyAListedCountryCodeIsStored()
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		MainActivity main = Robolectric.buildActivity(com.fenrovo.layout.IshuoMainActivity.class).setup().get();
		MainActivity.ShowMessageAskForCountryCode(main, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();

		// 999 is refused: the dialog stays open, its message becomes the invalid-code error and
		// CountryCode keeps its unset value 0.
		Answer(dialog, "999", "");
		assertTrue(dialog.isShowing());
		assertEquals(AppStrings.Error_Invalid_Country_Code, ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(0, Preferences.getInt(Preference.CountryCode));

		// A leading plus is accepted: +44 is stored as 44, the area code 20 is stored with it, and
		// the dialog closes.
		Answer(dialog, "+44", "20");
		assertFalse(dialog.isShowing());
		assertEquals(44, Preferences.getInt(Preference.CountryCode));
		assertEquals(20, Preferences.getInt(Preference.AreaCode));
	}

	private static void Answer(Dialog dialog, String countryCode, String areaCode)
	{
		((EditText) dialog.findViewById(R.id.editTextValue)).setText(countryCode);
		((EditText) dialog.findViewById(R.id.editTextAreaCode)).setText(areaCode);
		// Clicks confirm, then drains the main looper so whatever the click posted has run before
		// the caller asserts.
		dialog.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
