package com.selvonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user opens it: the manifest's launcher activity under Robolectric, then prints
 * what the screen shows and which screens it opened. Run with `mvn -B test -Dtest=Launcher`; give a
 * link to open with -Dstart.uri=selvonix://share?code=7 (the launcher gets it as a VIEW intent), or
 * another screen with -Dstart.activity=<class name>.
 * Not a test: surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		standin.StandIn server = standin.StandIn.start(); // the stand-in for the app's servers (stubs/server)
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
		String uri = System.getProperty("start.uri", "");
		if (!uri.isEmpty())
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		name = System.getProperty("start.activity", name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);

		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getClass().getName() + " shows:");
		Print(activity.getWindow().getDecorView(), "  ");
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("== opened: " + started);
		server.close();
	}

	private static void Print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 ? ResourceName(view) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				Print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static String ResourceName(View view)
	{
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
