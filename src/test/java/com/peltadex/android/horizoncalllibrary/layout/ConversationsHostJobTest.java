/*
 * Tests the activity that hosts the conversation list. With one stored message, the list shows a
 * row whose tap starts the chat for that number. With no messages, the top container stays empty
 * until ShowConversations fills it. Both tests seed a registered app and launch it through
 * CallsJobStart, and the @After hook closes it so each test starts fresh.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MessageConversationsFragmentActivity hosts the conversation list, whose rows open the chat. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsHostJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void Close()
	{
		CallsJobStart.Close();
	}

	@Test
	public void theHostShowsTheConversationsAndARowOpensItsChat() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);
		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN)).get().findViewById(R.id.buttonTabDialpad).performClick();
		shadowOf(getMainLooper()).idle();
		// One stored message gives the list one conversation, which is child 0 below. The loop
		// after it drains the started-activity queue, so the next read sees only the intent from
		// the row's tap.
		Session.WriteMessageToDb(new DbMessage("447700123456", 0, "hello", (byte) 0, "2026-12-17 10:00:00", 3, true, "", "", 11L, 0L, false));
		while (shadowOf(app).getNextStartedActivity() != null);

		MessageConversationsFragmentActivity host = CallsJobStart.Open(MessageConversationsFragmentActivity.class, null).get();

		ViewGroup top = host.findViewById(R.id.fragment_content_top);
		ViewGroup conversations = top.findViewById(android.R.id.list);
		// Lays the list out as the screen would (after a call screen the test window may not be).
		conversations.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		conversations.layout(0, 0, 480, 800);
		conversations.getChildAt(0).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
		// The chat receives the stored number with a leading 00 added.
		assertEquals("00447700123456", chat.getStringExtra(MessagesActivity.ARG_USEREXT));
	}

	@Test
	public void withoutConversationsTheHostStaysEmptyUntilAskedToShowThem() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);
		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));

		MessageConversationsFragmentActivity host = CallsJobStart.Open(MessageConversationsFragmentActivity.class, null).get();
		ViewGroup top = host.findViewById(R.id.fragment_content_top);
		// With no conversations yet, nothing is attached to the top container.
		assertEquals(0, top.getChildCount());

		host.ShowConversations(null);
		shadowOf(getMainLooper()).idle();
		// Even with a null argument, ShowConversations attaches one child once the looper runs.
		assertEquals(1, top.getChildCount());
	}
}
