package com.peltadex.android.horizoncalllibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a registered user opens it: the launcher, with the state registration left.
 * Screens opened here are closed by Close(), as a user leaving them would, so that the screens'
 * static views and lists do not reach into the next test.
 */
public final class CallsJobStart
{
	private static final List<ActivityController<?>> opened = new ArrayList<>();
	private static final List<ServiceController<?>> services = new ArrayList<>();

	private CallsJobStart()
	{
	}

	public static void SeedRegistered(long userExt) throws ReflectiveOperationException
	{
		// Each test's app has a new data directory, but AppDb keeps the last test's database in a static.
		Field db = AppDb.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		// A phone's shared storage is mounted (the app keeps message files there).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		Preferences.setLong(Preference.UserExt, userExt);
	}

	/** The credentials activation leaves, as the stand-in server issued them. */
	public static void SeedAccount(standin.Account account) throws ReflectiveOperationException
	{
		SeedRegistered(account.ext);
		SeedCredentials(account);
		Preferences.setLong(Preference.NodeID, 1);
		Preferences.setInt(Preference.BasePort, 3010);
		Preferences.setBoolean(Preference.GatherStatistics, true);
		Preferences.setInt(Preference.CountryCode, 44);
		Preferences.setString(Preference.FriendlyName, "Me");
	}

	/** The account's ext, PIN, terminal, billing id and terminal keys, as activation stores them. */
	public static void SeedCredentials(standin.Account account)
	{
		Preferences.setLong(Preference.UserExt, account.ext);
		Preferences.setLong(Preference.UserPIN, account.pin);
		Preferences.setString(Preference.TerminalID, account.terminalId);
		Preferences.setLong(Preference.BillingID, account.billingId);
		Preferences.setLong(Preference.TerminalPin1, account.secKey1);
		Preferences.setLong(Preference.TerminalPin2, account.secKey2);
		Preferences.setLong(Preference.TerminalPin3, account.secKey3);
	}

	/** Starts the service the app asked the system to start (the registration loop's CallManager). */
	public static void StartCallManager(android.app.Application app)
	{
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
		{
			if (CallManager.class.getName().equals(started.getComponent().getClassName()))
			{
				services.add(Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1));
				return;
			}
		}
		throw new AssertionError("CallManager was not started");
	}

	public static ActivityController<IshuoMainActivity> Launch(Intent intent)
	{
		return Open(IshuoMainActivity.class, intent);
	}

	/** The launcher, then the registration service it starts, until the node holds the account registered. */
	public static IshuoMainActivity LaunchOnline(android.app.Application app, standin.StandIn server, standin.Account me) throws InterruptedException
	{
		IshuoMainActivity main = Launch(new Intent(Intent.ACTION_MAIN)).get();
		StartCallManager(app);
		Await(() -> server.IsRegistered(me.ext));
		return main;
	}

	public static <T extends Activity> ActivityController<T> Open(Class<T> activityClass, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		opened.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static void Close()
	{
		for (int i = opened.size() - 1; i >= 0; i--)
		{
			try
			{
				opened.get(i).get().finish();
				opened.get(i).pause().stop().destroy();
			}
			catch (RuntimeException alreadyClosed)
			{
			}
		}
		opened.clear();
		for (ServiceController<?> service : services)
		{
			service.destroy();
		}
		services.clear();
	}

	/** Taps the button of a screen that shows this text (buttons the layout names only by their onClick). */
	public static void Tap(Activity activity, String text)
	{
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the other end of a test does (it blocks on sockets) while the app's main looper keeps running. */
	public static <T> T Meanwhile(java.util.concurrent.Callable<T> otherEnd) throws Exception
	{
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(otherEnd);
		new Thread(task).start();
		for (int i = 0; i < 1200 && !task.isDone(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return task.get(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Waits for work the app hands to other threads; the main looper runs and its clock moves on as the time passes. */
	public static void Await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
		}
	}
}
