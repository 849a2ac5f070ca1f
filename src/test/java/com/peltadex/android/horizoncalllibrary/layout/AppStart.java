package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: opens the app as a user does. Robolectric keeps class statics from one test to the
 * next, so FreshInstall puts back what a new process would start with (the database helper, the
 * shown tab, the warning bar, the activation screen's token and migration values), and lets screens that bind to CallManager get its LocalBinder as
 * the system would hand it over.
 */
public final class AppStart
{
	private AppStart()
	{
	}

	public static void FreshInstall() throws Exception
	{
		Field db = AppDb.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		MainActivity.currentTab = MainActivity.TabDialpad;
		MainActivity.connectionWarningShown = false;
		ProvisioningActivity.webtoken = null;
		ProvisioningActivity.migrateUserExt = null;
		ProvisioningActivity.migratePin = null;
		ProvisioningActivity.inProgress = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallManager.class),
				Robolectric.buildService(CallManager.class).get().onBind(null));
	}

	public static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, while the app's background threads (tasks,
	 * requests to the stand-in server) do their part; fails after ten seconds.
	 */
	public static void Until(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		Idle();
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			Idle();
		}
	}

	/** The launcher, created and resumed. */
	public static IshuoMainActivity Launch()
	{
		IshuoMainActivity main = Robolectric.buildActivity(IshuoMainActivity.class).setup().get();
		Idle();
		return main;
	}

	/** The message of the newest shown dialog that has one (the app's AlertDialogOk family), or null. */
	public static String DialogMessage()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			TextView message = (TextView) dialogs.get(i).findViewById(R.id.textViewMessage);
			if (dialogs.get(i).isShowing() && message != null)
				return message.getText().toString();
		}
		return null;
	}

	/** The next screen the app started, which must be of the expected class, built in turn. */
	public static <T extends Activity> T Follow(Class<T> expected)
	{
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, next).setup().get();
		Idle();
		return activity;
	}
}
