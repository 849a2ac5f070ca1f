/*
 * Runs a push token refresh by hand under Robolectric: onTokenRefresh is expected to queue
 * RegistrationIntentService, which the test then builds and runs synchronously by calling
 * onHandleIntent on the test thread. Results are read back from Preferences and from the shadow
 * application's queue of started services, where a CallManager start appears only when
 * PushNotificationsEnabled is on.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push token refresh: the token is fetched, stored and marked for the node, which is asked to register again. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tokenRefreshStoresTheTokenAndAsksForReregistrationWhenPushIsOn() throws Exception
	{
		Preferences.setBoolean(Preference.PushNotificationsEnabled, true);
		// RegisterRefreshCompleted starts true so the test can see the service clear it.
		Preferences.setBoolean(Preference.RegisterRefreshCompleted, true);

		Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);

		// The expected token is asked for again with the sender id from resources and the GCM
		// scope; the test relies on the same token coming back.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM");
		assertEquals(token, Preferences.getString(Preference.PushNotificationToken));
		assertTrue(Preferences.getBoolean(Preference.PushNotificationTokenSent));
		assertFalse(Preferences.getBoolean(Preference.RegisterRefreshCompleted));
		// getNextStartedService is a queue: the first poll took RegistrationIntentService, so this
		// one sees what that service started.
		assertEquals(CallManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withPushOffTheTokenIsStoredButNoRegistrationIsAsked()
	{
		Intent intent = new Intent(app, RegistrationIntentService.class);
		// No preference is set here, so push stays at its default and the service runs without any
		// refresh before it.
		Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);

		assertTrue(Preferences.getString(Preference.PushNotificationToken).length() > 0);
		assertTrue(Preferences.getBoolean(Preference.PushNotificationTokenSent));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
