/*
 * Seeds adverts through Session.WriteMessageAndAdvertToDb, then reaches them in two ways: the gift
 * centre from the settings tab, or the advert screen by dialling. Advert sets each expiry to the
 * current UTC time plus a number of days, so a negative count stores an advert that has already
 * expired. The two sponsor tests differ only in whether a server with credit is online, and that
 * decides whether the advert screen lets the caller skip to the call.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.AdvertActivity;
import com.peltadex.android.horizoncalllibrary.layout.GiftCentreActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageAdvert;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.selvonix.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gift centre lists live adverts (expired ones go), and an advert can sponsor a call. */
@RunWith(RobolectricTestRunner.class)
public class GiftCentreJobTest extends JobTest
{
	/** An advert from the sponsor, stored as the app stores an arriving one; expiring in days from now. */
	static void Advert(long advertId, String text, int credit, int days)
	{
		// The expiry counts from now in UTC. For example, days = 7 gives a week ahead and days =
		// -1 gives a day ago.
		Calendar expiry = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		expiry.add(Calendar.DAY_OF_MONTH, days);
		String now = Convert.GetGMTString(GregorianCalendar.getInstance());
		// The same advertId goes into both the message and the advert record. The text goes into
		// the message and the credit into the advert.
		Session.WriteMessageAndAdvertToDb(new DbMessage("8613900000009", 0, text, DataMessageSegmentType.Advert.getProtocolValue(), now, 255, true, "Sponsor", "", advertId, 0, false),
				new MessageAdvert(0, advertId, 10, credit, "", Convert.GetGMTString(expiry), ""));
	}

	@Test
	public void GiftCentreListsLiveAdvertsAndMarksGiftsSeen()
	{
		Advert(1, "Live offer", 500, 7);
		// This advert expired a day ago, so it must be neither listed nor counted as active.
		Advert(2, "Old offer", 300, -1);
		// The unseen-gifts flag is what the badge on the main screen shows, asserted VISIBLE just
		// below.
		Preferences.setBoolean(Preference.HasUnseenGifts, true);
		Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, true);
		IshuoMainActivity main = App.Start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewBadgeNewGifts).getVisibility());
		App.Tap(main, R.id.buttonTabSettings);
		App.Tap(main, R.id.tableRowGiftCentre);

		// Opening the gift centre clears the unseen flag and hides the badge on the main screen,
		// which stays alive behind it.
		GiftCentreActivity gifts = App.Follow(GiftCentreActivity.class);
		assertFalse(Preferences.getBoolean(Preference.HasUnseenGifts));
		assertEquals(View.GONE, main.findViewById(R.id.textViewBadgeNewGifts).getVisibility());
		// Two adverts are stored but only the one with a future expiry counts, so the active count
		// is 1.
		assertEquals(1, Session.GetActiveAdverts());
		ListView list = (ListView) gifts.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// Row 0 is built straight from the adapter and carries the live advert's message text.
		assertEquals("Live offer", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewMessage)).getText().toString());
	}

	@Test
	public void WithSponsorOffersOnAnAdvertComesBeforeTheCallAndSkipCalls() throws Exception
	{
		Advert(1, "Live offer", 500, 7);
		Preferences.setBoolean(Preference.ShowSponsorOffers, true);
		// The server is put in the field so that JobTest stops it after the test. It is activated
		// for App.Ext with 5 credit, so the call can go ahead once the advert is skipped.
		server = App.Server();
		server.Activate(App.Ext).AddCredit(5);
		IshuoMainActivity main = App.StartOnline(server);
		App.Tap(main, R.id.buttonDial7);
		App.Tap(main, R.id.buttonDialCall);
		// With sponsor offers on, the call button first opens the advert screen instead of the
		// call screen.
		AdvertActivity advert = App.Follow(AdvertActivity.class);
		assertEquals(View.VISIBLE, advert.findViewById(R.id.buttonSkip).getVisibility());
		App.Tap(advert, R.id.buttonSkip);
		Intent call = App.Next();
		assertEquals("com.peltadex.android.horizoncalllibrary.layout.CallActivity", call.getComponent().getClassName());
		// After the skip, the call starts with the typed number unchanged.
		assertEquals("7", call.getStringExtra("PhoneNumber"));
	}

	@Test
	public void WithoutCallCreditTheAdvertScreenOffersNoSkip()
	{
		// This uses the same advert and setting as above, but the app is started with no server
		// and no credit.
		Advert(1, "Live offer", 500, 7);
		Preferences.setBoolean(Preference.ShowSponsorOffers, true);
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonDial7);
		App.Tap(main, R.id.buttonDialCall);
		AdvertActivity advert = App.Follow(AdvertActivity.class);
		// Without credit, the skip button is GONE rather than just disabled.
		assertEquals(View.GONE, advert.findViewById(R.id.buttonSkip).getVisibility());
	}
}
