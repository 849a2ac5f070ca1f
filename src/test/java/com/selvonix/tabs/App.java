package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.CallManager;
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

	/** The launcher last started, e.g. to hand it a new intent as Android does for a link. */
	public static org.robolectric.android.controller.ActivityController<IshuoMainActivity> controller;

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

	/**
	 * The preferences an activation with the stand-in server leaves for a new account (see
	 * ActivateTask.ParseValues), then the launcher with the registration service it starts.
	 */
	public static IshuoMainActivity StartOnline(standin.StandIn server)
	{
		IshuoMainActivity main = StartRegistering(server);
		Clear();
		return main;
	}

	/** As StartOnline, keeping the screens the launcher and the registration started. */
	public static IshuoMainActivity StartRegistering(standin.StandIn server)
	{
		standin.Account account = server.Activate(Ext);
		Preferences.setLong(Preference.NodeID, 1);
		Preferences.setInt(Preference.DeviceID, account.deviceId);
		Preferences.setInt(Preference.BasePort, 3010);
		Preferences.setBoolean(Preference.IsV2, true);
		Preferences.setLong(Preference.PhoneNumber, Ext);
		Preferences.setString(Preference.ServerIP, com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper.ipFromNodeId(1));
		SeedRegistered();
		com.peltadex.android.horizoncalllibrary.CallsJobStart.SeedCredentials(account);
		IshuoMainActivity main = Launch();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("the registration service was not started", service);
		CallManager callManager = Robolectric.buildService(CallManager.class, service).create().startCommand(0, 1).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CallManager.class), callManager.onBind(service));
		Await("registered with the node", () -> com.peltadex.android.horizoncalllibrary.Session.IsLoggedIn());
		return main;
	}

	/**
	 * Starts the stand-in server. Its ports are fixed, so while another test run on this machine
	 * holds them this waits for them, at most five minutes.
	 */
	public static standin.StandIn Server() throws java.io.IOException, InterruptedException
	{
		long end = System.currentTimeMillis() + 300000;
		while (true)
		{
			try
			{
				return standin.StandIn.start();
			}
			catch (java.net.BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	/** Stops the registration thread the online start began (its state is static). */
	public static void Stop(standin.StandIn server)
	{
		if (CallManager.registrationThread != null)
		{
			CallManager.registrationThread.Shutdown();
			CallManager.registrationThread = null;
		}
		if (server != null)
			server.close();
	}

	/**
	 * One screen frame for the views under root: each running view animation (e.g. a count-down's
	 * fades) steps to the current time, as drawing steps it on a device (Robolectric draws nothing).
	 */
	public static void Frame(View root)
	{
		android.view.animation.Animation animation = root.getAnimation();
		if (animation != null && !animation.hasEnded())
			animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), new android.view.animation.Transformation());
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				Frame(((android.view.ViewGroup) root).getChildAt(i));
	}

	/** Lets the app run (main looper and background threads) until the condition holds, at most 15 s. */
	public static void Await(String what, java.util.function.BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			org.junit.Assert.assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		Idle();
	}

	/**
	 * Builds the launcher on its first tab. Screens that bind to the registration service get its
	 * binder, as Android gives it; the service itself runs only when a test builds it.
	 */
	private static IshuoMainActivity Launch()
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CallManager.class),
				Robolectric.buildService(CallManager.class).get().onBind(null));
		controller = Robolectric.buildActivity(IshuoMainActivity.class).setup();
		Idle();
		Tap(controller.get(), com.selvonix.R.id.buttonTabDialpad);
		return controller.get();
	}

	public static IshuoMainActivity Start()
	{
		SeedRegistered();
		IshuoMainActivity main = Launch();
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

	/** The next started screen, left in the list; null when none. */
	public static Intent Peek()
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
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

	/** Installs an app that answers ACTION_GET_CONTENT for the type (a file or gallery picker). */
	public static void InstallPicker(String type)
	{
		ComponentName picker = new ComponentName("org.example.files", "org.example.files.Picker" + type.replaceAll("\\W", ""));
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			filter.addDataType(type);
		}
		catch (android.content.IntentFilter.MalformedMimeTypeException e)
		{
			throw new AssertionError(e);
		}
		org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(picker);
		packages.addIntentFilterForActivity(picker, filter);
	}

	/** The picker the activity opened for a result answers with the file. */
	public static void Pick(Activity activity, java.io.File file)
	{
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no picker was opened", request);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
		Idle();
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
