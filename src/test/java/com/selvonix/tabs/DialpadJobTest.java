/*
 * Drives the main screen through the App helpers. Rows saved with Session.SaveNumberToDb before
 * App.Start fill the recents list, dial-button taps build the number, and App.Next returns the
 * intent that the call button started. Each test begins from the database and statics that JobTest
 * empties, so the counts asserted here rest on the rows each test saves.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;
import com.selvonix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dial pad places a call to the typed number; the recent calls below it are listed, filtered and erased. */
@RunWith(RobolectricTestRunner.class)
public class DialpadJobTest extends JobTest
{
	@Test
	public void DialpadCallsTheTypedNumberAndRecentsAreListedFilteredAndErased()
	{
		// The rows are saved before App.Start, so the list already holds them when the screen
		// first builds it. One dialled row and one missed row give two groups.
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "8613900000001", 65, 12, 0));
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, "8613900000002", 0, 0, 0));
		IshuoMainActivity main = App.Start();
		ExpandableListView recents = (ExpandableListView) main.findViewById(R.id.expandableListViewRecents);
		assertEquals(2, recents.getExpandableListAdapter().getGroupCount());

		// The missed-calls toggle filters the list to one group, which matches the single MISSED
		// row.
		App.Tap(main, R.id.toggleButtonShowCallsMissed);
		assertEquals(1, recents.getExpandableListAdapter().getGroupCount());

		// Digits are appended in tap order (1, 3, 8), so the intent's PhoneNumber extra is exactly
		// "138".
		App.Tap(main, R.id.buttonDial1);
		App.Tap(main, R.id.buttonDial3);
		App.Tap(main, R.id.buttonDial8);
		App.Tap(main, R.id.buttonDialCall);
		Intent call = App.Next();
		assertEquals("com.peltadex.android.horizoncalllibrary.layout.CallActivity", call.getComponent().getClassName());
		assertEquals("138", call.getStringExtra("PhoneNumber"));

		App.Tap(main, R.id.buttonDeleteRecents);
		App.TapDialog(R.id.buttonConfirm);
		// Erasing may leave the list with no adapter at all, so a null adapter counts as zero
		// groups.
		assertEquals(0, recents.getExpandableListAdapter() == null ? 0 : recents.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void OfflineTheCallScreenLeavesNoCallInProgress()
	{
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonDial2);
		App.Tap(main, R.id.buttonDialCall);
		Intent call = App.Next();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed only after the call intent exists, so it is the call screen, not
		// the dial pad, that meets the missing connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// The call screen is built from the captured intent and taken through setup; afterwards no
		// call may be left marked in progress.
		Robolectric.buildActivity(CallActivity.class, call).setup();
		assertFalse(Session.IsCallInProgress());
	}

	@Test
	public void TappingTheCallTabAgainKeepsTheRecentCalls()
	{
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "8613900000001", 65, 12, 0));
		IshuoMainActivity main = App.Start();
		// Tapping the tab that is already shown must not clear the list: the one saved row stays
		// as one group.
		App.Tap(main, R.id.buttonTabDialpad);
		ExpandableListView recents = (ExpandableListView) main.findViewById(R.id.expandableListViewRecents);
		assertEquals(1, recents.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void WithoutACountryCodeTheCallWaitsForOne()
	{
		IshuoMainActivity main = App.Start();
		// This is set after App.Start, so the call button reads 0 whatever startup wrote.
		com.peltadex.android.horizoncalllibrary.Preferences.setInt(com.peltadex.android.horizoncalllibrary.Preference.CountryCode, 0);
		App.Tap(main, R.id.buttonDial2);
		App.Tap(main, R.id.buttonDialCall);
		// With no country code, the call button starts nothing and first asks for a code in a
		// dialog.
		assertEquals(null, App.Peek());
		((android.widget.EditText) App.Dialog().findViewById(R.id.editTextValue)).setText("44");
		App.TapDialog(R.id.buttonConfirm);
		Intent call = App.Next();
		assertEquals("com.peltadex.android.horizoncalllibrary.layout.CallActivity", call.getComponent().getClassName());
		// The entered code 44 does not go into the number extra, which stays the typed "2".
		assertEquals("2", call.getStringExtra("PhoneNumber"));
	}

}
