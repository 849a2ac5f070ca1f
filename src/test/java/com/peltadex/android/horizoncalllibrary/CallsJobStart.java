package com.peltadex.android.horizoncalllibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenrovo.layout.IshuoMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a registered user opens it: the launcher, with the state registration left. */
public final class CallsJobStart
{
	private CallsJobStart()
	{
	}

	public static void SeedRegistered(long userExt)
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		Preferences.setLong(Preference.UserExt, userExt);
	}

	public static ActivityController<IshuoMainActivity> Launch(Intent intent)
	{
		ActivityController<IshuoMainActivity> controller = Robolectric.buildActivity(IshuoMainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Waits for work the app hands to other threads, running the main looper meanwhile. */
	public static void Await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
