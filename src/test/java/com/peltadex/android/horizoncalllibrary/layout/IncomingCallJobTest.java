package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Account;
import standin.Peer;
import standin.StandIn;

/** J29: a call pushed on the registration channel rings; answering it connects the voice. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;
	private Peer.CallEnd caller;

	@After
	public void Close() throws Exception
	{
		CallsJobStart.Close();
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
		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		CallsJobStart.StartCallManager(app);
		CallsJobStart.Await(() -> server.IsRegistered(me.ext));

		caller = Peer.Call(server, ann, me);
		assertEquals(2, caller.routed);
		assertEquals(26, caller.Next());
		Intent[] ringing = new Intent[1];
		CallsJobStart.Await(() -> (ringing[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(RingingActivity.class.getName(), ringing[0].getComponent().getClassName());

		RingingActivity screen = CallsJobStart.Open(RingingActivity.class, ringing[0]).get();
		screen.findViewById(R.id.buttonAnswer).performClick();
		assertEquals(3, caller.Next());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		CallsJobStart.Open(CallActivity.class, call);
		assertTrue(caller.Media(0) > 0);
	}
}
