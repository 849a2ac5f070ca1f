/*
 * OpenMore reaches the more-settings screen the way a user would, through the settings tab and its
 * settings row; each test then drives that screen's dialogs and toggles. Location fixes come from
 * Robolectric's shadow LocationManager. The screen takes them up asynchronously, so the tests poll
 * with App.Await and feed the fix again on every try until the shown text changes. Contacts added
 * with TestContacts show on the contacts tab only after the sync button's rebuild has set the
 * availability preference.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.layout.MoreActivity;
import com.selvonix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** More settings: country and area code, the location, rebuilding the contacts list. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsJobTest extends JobTest
{
	/**
	 * Each call starts a fresh main screen and returns the more screen that the settings row
	 * started.
	 */
	private static MoreActivity OpenMore()
	{
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonTabSettings);
		App.Tap(main, R.id.tableRowSettings);
		return App.Follow(MoreActivity.class);
	}

	@Test
	public void CountryCodeLocationAndContactsAreSetFromMoreSettings()
	{
		// The contact provider is installed and given one contact before the screen opens, for the
		// rebuild below to find.
		TestContacts.Install();
		TestContacts.Add("Alice Wu", "+8613900000001");
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// GPS is enabled before the screen opens.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MoreActivity more = OpenMore();

		// A leading "+" is accepted and dropped: "+44" is stored as 44, the area code "20" as 20,
		// and the screen shows "44".
		App.Tap(more, R.id.tableRowCountryCode);
		((EditText) App.Dialog().findViewById(R.id.editTextValue)).setText("+44");
		((EditText) App.Dialog().findViewById(R.id.editTextAreaCode)).setText("20");
		App.TapDialog(R.id.buttonConfirm);
		assertEquals(44, Preferences.getInt(Preference.CountryCode));
		assertEquals(20, Preferences.getInt(Preference.AreaCode));
		assertEquals("44", ((TextView) more.findViewById(R.id.textViewCountryCode)).getText().toString());

		App.Tap(more, R.id.tableRowGPS);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5074);
		fix.setLongitude(-0.1278);
		TextView latitude = (TextView) more.findViewById(R.id.textViewGPSLatitude);
		// A simulated fix may arrive before the listener is registered, so it is sent again on
		// each poll. Latitude 51.5074 shows rounded to two places as "51.51", and longitude
		// -0.1278 likewise shows "-0.13".
		App.Await("a location fix", () -> {
			locations.simulateLocation(fix);
			return latitude.getText().toString().equals("51.51");
		});
		assertEquals("-0.13", ((TextView) more.findViewById(R.id.textViewGPSLongitude)).getText().toString());

		// On a fresh start the contacts database is not marked available. The sync button's
		// rebuild runs in the background, and the test waits until the flag turns true.
		assertFalse(Preferences.getBoolean(Preference.IsContactDbAvailable));
		App.Tap(more, R.id.buttonSyncContacts);
		App.Await("the contacts list rebuilt", () -> Preferences.getBoolean(Preference.IsContactDbAvailable));
		// Finishing the more screen returns to the main screen that App.controller still holds.
		more.finish();
		IshuoMainActivity main = App.controller.get();
		App.Tap(main, R.id.buttonTabContacts);
		App.Settle();
		// The contacts list shows a letter row followed by the contact under it.
		assertEquals("[A, Alice Wu]", ContactsJobTest.Rows((android.widget.ListView) main.findViewById(R.id.listViewContacts)));
	}

	@Test
	public void AWholeNumberLocationIsSavedAsShown()
	{
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MoreActivity more = OpenMore();
		App.Tap(more, R.id.tableRowGPS);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Whole-number coordinates show without decimals, so 2 reads "2", unlike 51.5074 above,
		// which reads "51.51".
		fix.setLatitude(2);
		fix.setLongitude(120);
		TextView latitude = (TextView) more.findViewById(R.id.textViewGPSLatitude);
		App.Await("a location fix", () -> {
			locations.simulateLocation(fix);
			return latitude.getText().toString().equals("2");
		});

		// This is called directly with a null view. Saving must parse the shown "2" and "120" back
		// to exactly 2.0 and 120.0, with a delta of 0.
		more.SaveSettingsButtonClick(null);
		assertEquals(2f, Preferences.getFloat(Preference.GPSLatitude), 0f);
		assertEquals(120f, Preferences.getFloat(Preference.GPSLongitude), 0f);
	}

	@Test
	public void UnknownCountryCodeKeepsTheDialogOpenAndTrackingNeedsALocationProvider()
	{
		MoreActivity more = OpenMore();
		App.Tap(more, R.id.tableRowCountryCode);
		Dialog dialog = App.Dialog();
		((EditText) dialog.findViewById(R.id.editTextValue)).setText("999");
		App.TapDialog(R.id.buttonConfirm);
		assertTrue(dialog.isShowing());
		assertEquals("Invalid country code.", ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals(86, Preferences.getInt(Preference.CountryCode));
		App.TapDialog(R.id.buttonCancel);

		// Tracking is allowed but both the GPS and network providers are off. The toggle turns on
		// and asks to turn on location; declining with the negative button turns it back off.
		Preferences.setBoolean(Preference.TrackingAllowed, true);
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ToggleButton tracking = (ToggleButton) more.findViewById(R.id.toggleButtonEnableTracking);
		tracking.performClick();
		// Running the queued main-looper work lets the question dialog show before it is read.
		App.Idle();
		assertTrue(tracking.isChecked());
		android.app.AlertDialog ask = (android.app.AlertDialog) App.Dialog();
		assertEquals("Turn on location tracking?", shadowOf(ask).getMessage().toString());
		ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		App.Idle();
		assertFalse(tracking.isChecked());
	}
}
