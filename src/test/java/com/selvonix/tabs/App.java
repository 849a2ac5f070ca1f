package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as a registered user opens it: the registered state is put in the app's preferences,
 * then the launcher is built and screens it starts are followed.
 */
public final class App
{
	public static final long Ext = 8613912345678L;
	public static final long Pin = 4321;

	private App()
	{
	}

	/** The preferences a finished registration leaves (see RegisterTwoFragment / ActivateTask). */
	public static void SeedRegistered()
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		Preferences.setBoolean(Preference.HasEnteredDetails, true);
		Preferences.setLong(Preference.UserExt, Ext);
		Preferences.setLong(Preference.UserPIN, Pin);
		Preferences.setInt(Preference.CountryCode, 86);
		Preferences.setString(Preference.FriendlyName, "Ann");
	}

	public static IshuoMainActivity Start()
	{
		SeedRegistered();
		IshuoMainActivity main = Robolectric.buildActivity(IshuoMainActivity.class).setup().get();
		Idle();
		Clear();
		return main;
	}

	public static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets a second of the app's time pass in steps, so background tasks finish, their results
	 * reach the main looper and delayed messages (e.g. the search debounce) run.
	 */
	public static void Settle()
	{
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		Idle();
	}

	/** Forgets the screens started so far. */
	public static void Clear()
	{
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
		{
		}
	}

	public static Intent Next()
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		return intent;
	}

	/** Builds the next started screen, which must be of the class given. */
	public static <T extends Activity> T Follow(Class<T> type)
	{
		Intent intent = Next();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Idle();
		return activity;
	}

	/** The dialog shown last; it must be showing. */
	public static android.app.Dialog Dialog()
	{
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		org.junit.Assert.assertTrue("dialog not showing", dialog.isShowing());
		return dialog;
	}

	/** Taps the view of the dialog shown last. */
	public static void TapDialog(int id)
	{
		View view = Dialog().findViewById(id);
		assertNotNull("no view " + id + " in the dialog", view);
		view.performClick();
		Idle();
	}

	public static void Tap(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		Idle();
	}
}
