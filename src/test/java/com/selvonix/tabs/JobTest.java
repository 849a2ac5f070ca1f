package com.selvonix.tabs;

import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.GoogleInAppPurchasesActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

import standin.StandIn;

/**
 * Base of the job tests. Robolectric gives each test a fresh application but keeps the app's
 * static state within one test run, so each test starts as a freshly installed app would: an
 * empty database, no user info from the node. A test that starts the stand-in server puts it in
 * server; it is stopped after the test, with the registration thread.
 */
public abstract class JobTest
{
	protected StandIn server;

	@Before
	public void FreshProcess() throws Exception
	{
		// Screens keep the open database in statics, so it is emptied rather than replaced.
		Field instance = AppDb.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null)
		{
			AppDb.CleanDb();
			AppDb.getInstance().getWritableDatabase().delete("Aliass", null, null);
			AppDb.getInstance().getWritableDatabase().delete("FriendlyNames", null, null);
		}
		ServerHub.userInfo = new NodeUserInfo(null);
		// Kept by screens for the process's lifetime: the contacts tab's last search and the
		// billing service binder of the purchase screen.
		SetStatic(ContactsFragment.class, "constraint", "");
		SetStatic(GoogleInAppPurchasesActivity.class, "billingService", null);
	}

	private static void SetStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@After
	public void StopServer()
	{
		App.Stop(server);
	}
}
