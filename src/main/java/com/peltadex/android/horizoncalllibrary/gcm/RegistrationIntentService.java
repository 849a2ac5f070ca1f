package com.peltadex.android.horizoncalllibrary.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.io.IOException;

/**
 * Fetches the push token for the app's sender id, stores it in Preference.PushNotificationToken
 * and marks it for sending (Preference.PushNotificationTokenSent), so every registration carries
 * it. With push on, a refresh registration in the PushToken context is started at once to hand
 * the node the new token.
 */
public class RegistrationIntentService extends IntentService
{
	private static final String logTag = RegistrationIntentService.class.getName();
	private static final String TokenScope = "GCM";

	public RegistrationIntentService()
	{
		super(logTag);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			String senderId = getString(R.string.gcm_defaultSenderId);
			String token = InstanceID.getInstance(this).getToken(senderId, TokenScope);

			Preferences.setString(Preference.PushNotificationToken, token);
			Preferences.setBoolean(Preference.PushNotificationTokenSent, true);
			Session.logMessage(logTag, "Push token stored");

			if (Preferences.getBoolean(Preference.PushNotificationsEnabled))
			{
				RegistrationThread_v2.setRegistrationContext(RegistrationContext.PushNotificationToken);
				Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
				MainActivity.triggerReregistration();
			}
		}
		catch (IOException ex)
		{
			// Without a token nothing may be sent in its place.
			Preferences.setBoolean(Preference.PushNotificationTokenSent, false);
			Session.logMessage(logTag, "Unable to get the push token", ex);
		}
	}
}
