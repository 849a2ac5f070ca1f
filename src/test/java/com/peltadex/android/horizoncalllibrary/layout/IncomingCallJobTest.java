/*
 * Drives incoming calls end to end against a StandIn server. Each test activates accounts, then
 * seeds and launches the app as one of them. A CallPeer then rings that account, either over the
 * app's live connection or through a push handed to MyGcmListenerService. The tests follow the
 * Intents the app starts to the ringing and call screens, tap their buttons, and check what the
 * caller reads next and what the app records. The fields hold what Close shuts after each test:
 * the app's side first, then the caller, then the server.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.google.android.gms.gcm.GcmListenerService;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.gcm.MyGcmListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Account;
import standin.CallPeer;
import standin.StandIn;

/** A call pushed on the registration channel rings; answering it connects the voice. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;
	/**
	 * Set by each test once a call is placed, so Close can shut it.
	 */
	private CallPeer.CallEnd caller;

	@After
	public void Close() throws Exception
	{
		CallsJobStart.Close();
		// Runs even after a failed test; the null checks cover tests that threw before the caller
		// or the server was created.
		if (caller != null)
			caller.close();
		if (server != null)
			server.close();
	}

	@Test
	public void aPushedCallRingsAndIsAnswered() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		Account ann = server.Activate(447700900002L);
		CallsJobStart.SeedAccount(me);
		// LaunchOnline gets the server and account. The push test below uses Launch with a plain
		// MAIN Intent instead, so its call arrives only through the push.
		CallsJobStart.LaunchOnline(app, server, me);

		caller = CallPeer.Call(server, ann, me);
		assertEquals(2, caller.routed);
		assertEquals(26, caller.Next());
		Intent[] ringing = new Intent[1];
		// The lambda both fetches and tests the next started Intent. The one-element array carries
		// it out, because a local captured by a lambda must be effectively final.
		CallsJobStart.Await(() -> (ringing[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(RingingActivity.class.getName(), ringing[0].getComponent().getClassName());

		// The screen is built from the very Intent the app started, so it runs with the extras the
		// app put in.
		RingingActivity screen = CallsJobStart.Open(RingingActivity.class, ringing[0]).get();
		screen.findViewById(R.id.buttonAnswer).performClick();
		assertEquals(3, caller.Next());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		CallActivity talking = CallsJobStart.Open(CallActivity.class, call).get();
		// Once the call screen is open, the caller's Media(0) must already be above zero.
		assertTrue(caller.Media(0) > 0);
		CallsJobStart.Tap(talking, "End call");
		// Ending the call is seen through Session.IsCallInProgress turning false, so the wait
		// polls that flag rather than the screen.
		CallsJobStart.Await(() -> !Session.IsCallInProgress());
		assertFalse(Session.IsCallInProgress());
	}

	@Test
	public void aCallPushedThroughGcmRingsAndCanBeDeclined() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		Account ann = server.Activate(447700900002L);
		CallsJobStart.SeedAccount(me);
		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));

		caller = CallPeer.CallThroughPush(server, ann, me);
		Bundle notification = new Bundle();
		notification.putString("title", "Call");
		notification.putString("body_loc_key", "npc");
		// Besides the notification bundle, the push carries numbered string extras: the caller's
		// conversation id, this account's ext, the caller's broker port and the caller's ext. "1"
		// and "2" are fixed values.
		Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("notification", notification)
				.putExtra("1", "1").putExtra("2", "node1").putExtra("4", String.valueOf(caller.conversationId))
				.putExtra("5", String.valueOf(me.ext)).putExtra("6", String.valueOf(caller.brokerPort)).putExtra("26", String.valueOf(ann.ext));
		// Creating and starting the service with this Intent runs the app's push receive path
		// directly.
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

		assertEquals(26, caller.Next());
		Intent[] ringing = new Intent[1];
		CallsJobStart.Await(() -> (ringing[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(RingingActivity.class.getName(), ringing[0].getComponent().getClassName());
		// The ringing screen gets the caller's ext with "00" in front, the same form the
		// missed-call rows use below.
		assertEquals("00" + ann.ext, ringing[0].getStringExtra(CallActivity.ExtraPhoneNumber));
		CallsJobStart.Open(RingingActivity.class, ringing[0]).get().findViewById(R.id.buttonDecline).performClick();
		assertEquals(4, caller.Next());
	}

	@Test
	public void aSecondCallWhileRingingIsBusyAndBothCallersAreMissedCalls() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		Account ann = server.Activate(447700900002L);
		Account bob = server.Activate(447700900003L);
		CallsJobStart.SeedAccount(me);
		CallsJobStart.LaunchOnline(app, server, me);
		caller = CallPeer.Call(server, ann, me);
		Intent[] ringing = new Intent[1];
		CallsJobStart.Await(() -> (ringing[0] = shadowOf(app).getNextStartedActivity()) != null);
		RingingActivity screen = CallsJobStart.Open(RingingActivity.class, ringing[0]).get();

		// Bob's call is placed inside Meanwhile while Ann's still rings. Its routed value is 14,
		// where the first call's was 2, and try-with-resources closes it right after the check.
		try (CallPeer.CallEnd second = CallsJobStart.Meanwhile(() -> CallPeer.Call(server, bob, me)))
		{
			assertEquals(14, second.routed);
		}
		// Cancelling Ann's call must close the ringing screen, which the wait then checks through
		// isFinishing.
		caller.Cancel();
		CallsJobStart.Await(screen::isFinishing);
		assertTrue("ringing screen closed", screen.isFinishing());

		// Ordered by _id, bob's row comes first because his call ended before ann's was cancelled;
		// both carry the "00" form.
		Cursor missed = AppDb.getInstance().getReadableDatabase().rawQuery("SELECT Number FROM Recent_Calls WHERE Type=? ORDER BY _id", new String[] { "Missed" });
		assertEquals(2, missed.getCount());
		missed.moveToFirst();
		assertEquals("00" + bob.ext, missed.getString(0));
		missed.moveToNext();
		assertEquals("00" + ann.ext, missed.getString(0));
		// The missed-call count kept for the notification matches the two rows.
		assertEquals(2, UserNotification.GetMissedCallCount());
	}
}
