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
import com.peltadex.android.horizoncalllibrary.layout.StickerStoreActivity;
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
	/**
	 * Set only once the test starts the server, so it is still null in Close when the test fails
	 * before that.
	 */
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
		// The stored message gives the conversations list a first row to tap.
		Session.WriteMessageToDb(new DbMessage("447700900002", 0, "hello", (byte) 0, "2026-12-17 10:00:00", 3, true, "", "", 11L, 0L, false));

		ActivityController<IshuoMainActivity> main = CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		main.get().findViewById(R.id.buttonTabDialpad).performClick();
		shadowOf(getMainLooper()).idle();
		main.get().findViewById(R.id.buttonTabMessages).performClick();
		shadowOf(getMainLooper()).idle();
		((ViewGroup) main.get().findViewById(android.R.id.list)).getChildAt(0).performClick();
		// Other started screens are skipped until the chat's intent comes up; if none is left,
		// getNextStartedActivity returns null and the loop ends in a NullPointerException.
		Intent chat;
		while (!MessagesActivity.class.getName().equals((chat = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()));
		main.pause();
		ActivityController<MessagesActivity> read = CallsJobStart.Open(MessagesActivity.class, chat);
		Thread.sleep(20);
		read.get().findViewById(R.id.buttonStickerStore).performClick();
		Intent store;
		while (!StickerStoreActivity.class.getName().equals((store = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()));
		read.pause();
		CallsJobStart.Open(StickerStoreActivity.class, store).pause().stop().destroy();
		// Resuming the chat after the store closes is what makes the chat appear a second time in
		// the statistics.
		read.resume(); // back in the chat
		read.pause().stop().destroy();
		main.stop().destroy();

		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		// Pages as "type[milliseconds];", each screen under its own type: the chat B, its sticker store J1, the chat again
		String pages = "(\\w+\\[\\d+\\];)*B\\[\\d+\\];J1\\[\\d+\\];B\\[\\d+\\];(\\w+\\[\\d+\\];)*";
		CallsJobStart.Await(() -> String.join("", CallPeer.Statistics(me)).matches(pages));
		// Read again after the wait so that a failing assertion prints what was sent.
		String sent = String.join("", CallPeer.Statistics(me));
		assertTrue(sent, sent.matches(pages));
	}
}
