/*
 * Seeds a registered user and two unread messages, launches the app, and checks the unread count
 * on a home-screen widget and on the messages tab badge. It then opens the chat from the
 * conversations list, backs out, and checks that both counts are hidden.
 */
package com.peltadex.android.horizoncalllibrary.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget and the messages tab show the unread count, which reading the chat clears. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void Close()
	{
		CallsJobStart.Close();
	}

	@Test
	public void unreadMessagesShowOnTheWidgetAndTabUntilTheChatIsRead() throws Exception
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Created before the launch, so the first check sees whatever count the start-up put on
		// it.
		int widget = widgets.createWidget(HorizonBadgeNotifications.class, R.layout.widget_badge);
		CallsJobStart.SeedRegistered(1001);
		Session.WriteMessageToDb(new DbMessage("447700123456", 0, "one", (byte) 0, "2026-12-17 10:00:00", 3, true, "", "", 11L, 0L, false));
		// Two messages from the same number, with ids 11 and 12, make the expected count 2 in one
		// conversation.
		Session.WriteMessageToDb(new DbMessage("447700123456", 0, "two", (byte) 0, "2026-12-17 10:01:00", 3, true, "", "", 12L, 0L, false));

		IshuoMainActivity main = CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN)).get();

		TextView count = widgets.getViewFor(widget).findViewById(R.id.textViewUnreadMessages);
		assertEquals("2", count.getText().toString());
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("2", ((TextView) main.findViewById(R.id.textViewBadgeUnreadMessages)).getText().toString());

		main.findViewById(R.id.buttonTabDialpad).performClick();
		shadowOf(getMainLooper()).idle();
		main.findViewById(R.id.buttonTabMessages).performClick();
		shadowOf(getMainLooper()).idle();
		ViewGroup conversations = main.findViewById(android.R.id.list);
		conversations.getChildAt(0).performClick();
		// Other screens may be started first; they are skipped until the chat's intent comes up.
		Intent chat = shadowOf(app).getNextStartedActivity();
		while (!MessagesActivity.class.getName().equals(chat.getComponent().getClassName()))
			chat = shadowOf(app).getNextStartedActivity();
		ActivityController<MessagesActivity> read = CallsJobStart.Open(MessagesActivity.class, chat);
		// Backing out, pausing the chat and then idling lets the read state reach the widget and
		// the badge before they are checked.
		read.get().onBackPressed();
		read.pause();
		shadowOf(getMainLooper()).idle();

		// Looked up again from the widget's current view rather than reusing the earlier TextView.
		count = widgets.getViewFor(widget).findViewById(R.id.textViewUnreadMessages);
		// Once read, the count is hidden rather than shown as 0.
		assertEquals(View.GONE, count.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.textViewBadgeUnreadMessages).getVisibility());
	}
}
