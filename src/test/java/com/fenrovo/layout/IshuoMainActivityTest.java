package com.fenrovo.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.selvonix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher: its start-up order, its four tabs and what each tab shows. */
@RunWith(RobolectricTestRunner.class)
public class IshuoMainActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startUpShowsWelcomeThenRegistration()
	{
		ActivityController<IshuoMainActivity> controller = Robolectric.buildActivity(IshuoMainActivity.class).setup();
		assertEquals(AishuoWelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		controller.pause().resume();
		assertEquals(NewRegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void configuredAppOpensOnFourTabsAndReregisters()
	{
		IshuoMainActivity activity = OpenMainScreen();

		for (int id : new int[] { R.id.buttonTabDialpad, R.id.buttonTabMessages, R.id.buttonTabContacts, R.id.buttonTabSettings })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutTabs).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(CallManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void eachTabButtonShowsItsFragment()
	{
		IshuoMainActivity activity = OpenMainScreen();
		// The settings tab binds CallManager; Android would hand it the service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallManager.class),
				Robolectric.buildService(CallManager.class).get().onBind(null));

		assertEquals(MessageConversationsFragment.class, Tap(activity, R.id.buttonTabMessages));
		assertEquals(ContactsFragment.class, Tap(activity, R.id.buttonTabContacts));
		assertEquals(IshuoSettingFragment.class, Tap(activity, R.id.buttonTabSettings));
		assertEquals(DialpadFragment.class, Tap(activity, R.id.buttonTabDialpad));
		assertEquals(true, activity.findViewById(R.id.buttonTabDialpad).isSelected());
		assertEquals(false, activity.findViewById(R.id.buttonTabSettings).isSelected());
	}

	private static IshuoMainActivity OpenMainScreen()
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		IshuoMainActivity activity = Robolectric.buildActivity(IshuoMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Class<?> Tap(IshuoMainActivity activity, int tabButton)
	{
		activity.findViewById(tabButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.frameLayoutTabContent).getClass();
	}
}
