/*
 * Posts notifications through UserNotification and plays the user's tap by passing the
 * PendingIntent's saved intent to the main activity with newIntent. Each test then checks which
 * tab is selected or which activity was started. CallsJobStart seeds a registered user and
 * launches IshuoMainActivity, and Close tears it down after each test. The started-activity queue
 * is drained after launch so later getNextStartedActivity calls return only what a notification
 * caused. The ids the tests read pair a kind digit with the sender's last seven digits; for
 * example, a text from 447700123456 is 20123456.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.GiftCentreActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** A notification's tap opens the screen of its kind; seeing that screen clears it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's notification manager, used to fetch posted notifications by id.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@After
	public void Close()
	{
		CallsJobStart.Close();
	}

	@Test
	public void tappingANewMessageOpensThatChatWhichClearsIt() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);
		// Launching can start other activities, so the loop after it empties the queue.
		ActivityController<IshuoMainActivity> main = CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		while (shadowOf(app).getNextStartedActivity() != null);

		UserNotification.NotifyTextMessage(app, "447700123456", "hello");
		UserNotification.NotifyTextMessage(app, "447700654321", "hi");
		// The second sender's notification gets its own id, and posting it must not cancel the
		// first one's PendingIntent.
		assertFalse("a second sender's notification leaves the first one's tap working", shadowOf(notifications.getNotification(20123456).contentIntent).isCanceled());
		Intent tapped = Tap(20123456);
		// Passing the saved intent to the running main activity is how the tap arrives.
		main.newIntent(tapped);

		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("447700123456", chat.getStringExtra(MessagesActivity.ARG_USEREXT));
		// Opening the chat is what clears the notification, so getNotification then returns null.
		CallsJobStart.Open(MessagesActivity.class, chat);
		assertEquals(null, notifications.getNotification(20123456));
	}

	@Test
	public void missedCallVoicemailAndAdvertOpenTheirScreens() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);
		ActivityController<IshuoMainActivity> controller = CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		IshuoMainActivity main = controller.get();
		// Settings is selected first so that each tap's tab switch shows up as a change.
		main.findViewById(R.id.buttonTabSettings).performClick();
		while (shadowOf(app).getNextStartedActivity() != null);

		UserNotification.NotifyMissedCall(app, "447700222222");
		controller.newIntent(Tap(10222222));
		// A missed-call tap selects the dial pad tab.
		assertTrue("dial pad tab", main.findViewById(R.id.buttonTabDialpad).isSelected());

		UserNotification.NotifyNewVoicemail(app, "447700333333");
		controller.newIntent(Tap(30333333));
		assertTrue("messages tab", main.findViewById(R.id.buttonTabMessages).isSelected());
		// A voicemail tap also opens the sender's chat.
		assertEquals("447700333333", shadowOf(app).getNextStartedActivity().getStringExtra(MessagesActivity.ARG_USEREXT));

		UserNotification.NotifyAdvertMessage(app, "447700444444");
		// Posting the advert alone sets both flags, before any tap.
		assertTrue(Preferences.getBoolean(Preference.HasUnseenGifts));
		assertTrue("advert pops up", Preferences.getBoolean(Preference.ShouldPopUpAdvert));
		controller.newIntent(Tap(50444444));
		assertEquals(GiftCentreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The intent the notification with this id starts, as the system hands it to the launcher. */
	private Intent Tap(int id)
	{
		Notification notification = notifications.getNotification(id);
		// getSavedIntent gives the intent wrapped in the PendingIntent, which is what a tap would
		// deliver.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}
}
