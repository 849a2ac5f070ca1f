/*
 * Feeds GCM receive intents to the app's listener service under Robolectric and checks the
 * notifications it posts. Each test first seeds a registered account through CallsJobStart. Push
 * then builds the intent, starts MyGcmListenerService and waits until the service stops itself,
 * the sign that handling is finished, before notifications are counted. Close tears down what
 * CallsJobStart started after every test.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes reach the app through its GCM listener (the token refresh: RegistrationIntentServiceTest). */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system notification manager, read for the count and the content of posted
	 * notifications.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@After
	public void Close()
	{
		CallsJobStart.Close();
	}

	@Test
	public void messagePushShowsTheSenderAndOpensTheApp() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);
		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));

		Push("NPM", "3010");

		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		// The title joins the push title with 1002, the value the intent carries under key 26.
		assertEquals("New message - 1002", notification.extras.getString(Notification.EXTRA_TITLE));
		// The content intent's saved Intent shows which screen a tap on the notification opens.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void aMessagePushNamingAPortAbove32767IsShown() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);

		// 40000 is above Short.MAX_VALUE, 32767, and the notification must still be posted.
		Push("NPM", "40000");

		assertEquals(1, notifications.size());
	}

	@Test
	public void aPushWithAnotherKeyIsDropped() throws Exception
	{
		CallsJobStart.SeedRegistered(1001);

		// Only body_loc_key differs from the shown case, so that key alone decides that nothing is
		// posted.
		Push("XYZ", "3010");

		assertEquals(0, notifications.size());
	}

	private void Push(String key, String tcpPort) throws Exception
	{
		Bundle notification = new Bundle();
		notification.putString("title", "New message");
		notification.putString("body", "hello");
		notification.putString("body_loc_key", key);
		Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE);
		intent.putExtra("from", "localhost");
		intent.putExtra("notification", notification);
		intent.putExtra("1", "3");
		intent.putExtra("2", "node1.nodes.example");
		intent.putExtra("4", "77");
		intent.putExtra("5", "5");
		intent.putExtra("6", tcpPort);
		intent.putExtra("26", "1002");
		// startCommand runs onStartCommand with flags 0 and start id 1, as the system would
		// deliver the receive intent.
		final MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1).get();
		CallsJobStart.Await(() -> shadowOf(service).isStoppedBySelf());
	}
}
