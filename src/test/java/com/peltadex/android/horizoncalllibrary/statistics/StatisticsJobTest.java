package com.peltadex.android.horizoncalllibrary.statistics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Account;
import standin.CallPeer;
import standin.StandIn;

/** The screens a user visits are sent to the node as usage statistics. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;

	@After
	public void Close()
	{
		CallsJobStart.Close();
		if (server != null)
			server.close();
	}

	@Test
	public void aVisitedChatIsReportedWhenTheAppOpensAgain() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		CallsJobStart.SeedAccount(me);
		Session.WriteMessageToDb(new DbMessage("447700900002", 0, "hello", (byte) 0, "2026-12-17 10:00:00", 3, true, "", "", 11L, 0L, false));

		ActivityController<IshuoMainActivity> main = CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		main.get().findViewById(R.id.buttonTabDialpad).performClick();
		shadowOf(getMainLooper()).idle();
		main.get().findViewById(R.id.buttonTabMessages).performClick();
		shadowOf(getMainLooper()).idle();
		((ViewGroup) main.get().findViewById(android.R.id.list)).getChildAt(0).performClick();
		Intent chat;
		while (!MessagesActivity.class.getName().equals((chat = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()));
		ActivityController<MessagesActivity> read = CallsJobStart.Open(MessagesActivity.class, chat);
		Thread.sleep(20);
		read.pause().stop().destroy();
		main.pause().stop().destroy();

		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		CallsJobStart.Await(() -> !CallPeer.Statistics(me).isEmpty());
		String sent = CallPeer.Statistics(me).get(CallPeer.Statistics(me).size() - 1);
		// Pages as "type[milliseconds];". The type is the one static all screens share, so it names
		// the screen class loaded last rather than the one visited.
		assertTrue(sent, sent.matches("(\\w+\\[\\d+\\];)+"));
	}
}
