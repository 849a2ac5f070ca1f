/*
 * Places a call from the app to a second account on a StandIn server and checks what the
 * Recent_Calls table records. Dial builds the whole setup: it registers the callee as a CallPeer,
 * launches the app online through CallsJobStart, taps the number on the dialpad and opens the call
 * screen that starts. Each test then plays the callee's side with CallsJobStart.Meanwhile and
 * awaits the table row. Close shuts the app's jobs, the callee and the server in that order.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Account;
import standin.CallPeer;
import standin.StandIn;

/** The user dials another user, who answers; the call carries voice and ends in the recent calls. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;
	private CallPeer.CallEnd bob;

	@After
	public void Close() throws Exception
	{
		CallsJobStart.Close();
		if (bob != null)
			bob.close();
		if (server != null)
			server.close();
	}

	private static Cursor Recent()
	{
		// A new cursor on each call, so Await sees rows written since the last look.
		return AppDb.getInstance().getReadableDatabase().rawQuery("SELECT Type, Number, Duration FROM Recent_Calls", null);
	}

	/** Starts the app registered as 447700900001 with the callee 447700900003 registered too, dials it and returns the call screen. */
	private CallActivity Dial() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		me.AddCredit(10);
		bob = CallPeer.Registered(server, server.Activate(447700900003L));
		CallsJobStart.SeedAccount(me);
		IshuoMainActivity main = CallsJobStart.LaunchOnline(app, server, me);

		main.findViewById(R.id.buttonTabDialpad).performClick();
		shadowOf(getMainLooper()).idle();
		for (char digit : "00447700900003".toCharArray())
			main.findViewById(main.getResources().getIdentifier("buttonDial" + digit, "id", main.getPackageName())).performClick();
		main.findViewById(R.id.buttonDialCall).performClick();
		Intent call;
		while (!CallActivity.class.getName().equals((call = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()));
		return CallsJobStart.Open(CallActivity.class, call).get();
	}

	@Test
	public void aDialledUserAnswersAndTheCallIsTimedAndRecorded() throws Exception
	{
		CallActivity screen = Dial();

		CallsJobStart.Meanwhile(() -> { bob.Ring((byte) 2); bob.Send(3); return null; });
		// Media must return a positive count, so voice reached the callee.
		assertTrue(CallsJobStart.Meanwhile(() -> bob.Media(1)) > 0);
		// Two seconds of looper time pass before hanging up, so the stored duration is at least 1.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		CallsJobStart.Tap(screen, "End call");

		CallsJobStart.Await(() -> Recent().getCount() > 0);
		Cursor recent = Recent();
		assertTrue(recent.moveToFirst());
		assertEquals("Dialled", recent.getString(0));
		// The number is stored as dialled, with its 00 prefix.
		assertEquals("00447700900003", recent.getString(1));
		assertTrue("seconds counted", recent.getInt(2) >= 1);
	}

	@Test
	public void aBusyCalleeEndsTheCallWithTheBusyMessage() throws Exception
	{
		CallActivity screen = Dial();

		CallsJobStart.Meanwhile(() -> { bob.Ring((byte) 4); return null; });

		CallsJobStart.Await(() -> Recent().getCount() > 0);
		Cursor recent = Recent();
		assertTrue(recent.moveToFirst());
		// A busy callee is recorded as MissedOutbound, and the call screen shows the busy error in
		// its number field.
		assertEquals("MissedOutbound", recent.getString(0));
		assertEquals(screen.getString(R.string.Error_Busy), ((TextView) screen.findViewById(R.id.numberTextView)).getText().toString());
		CallsJobStart.Tap(screen, "End call");
	}
}
