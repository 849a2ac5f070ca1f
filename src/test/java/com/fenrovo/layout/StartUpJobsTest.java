package com.fenrovo.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ToggleButton;

import com.fenrovo.wechat.ShareActivity;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.AppStart;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.NewRegisterActivity;
import com.peltadex.android.horizoncalllibrary.layout.TutorialActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.selvonix.R;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen, the welcome pages and the coach-mark tutorial, each from the launcher, and the
 * start-up order that leads to them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() throws Exception
	{
		AppStart.FreshInstall();
	}

	private static void configured(boolean tutorialSeen)
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, tutorialSeen);
	}

	private static Class<?> shownTab(Activity main)
	{
		return main.getFragmentManager().findFragmentById(R.id.frameLayoutTabContent).getClass();
	}

	@Test
	public void mainScreenShowsFourTabsBadgeAndConnectionWarning()
	{
		configured(true);
		Session.WriteMessageToDb(new DbMessage("353871234567", 2, "hello", DataMessageSegmentType.Text.getProtocolValue(),
				Convert.GetGMTString(GregorianCalendar.getInstance()), 255, true, "", "", DataMessageId.createToken(), 0, false));

		IshuoMainActivity main = AppStart.Launch();

		assertEquals(CallManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DialpadFragment.class, shownTab(main));
		main.findViewById(R.id.buttonTabMessages).performClick();
		AppStart.Idle();
		assertEquals(MessageConversationsFragment.class, shownTab(main));
		assertTrue(main.findViewById(R.id.buttonTabMessages).isSelected());
		main.findViewById(R.id.buttonTabContacts).performClick();
		AppStart.Idle();
		assertEquals(ContactsFragment.class, shownTab(main));
		main.findViewById(R.id.buttonTabSettings).performClick();
		AppStart.Idle();
		assertEquals(IshuoSettingFragment.class, shownTab(main));

		View badge = main.findViewById(R.id.textViewBadgeUnreadMessages);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", ((android.widget.TextView) badge).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.textViewBadgeMissedCalls).getVisibility());

		View warning = main.findViewById(R.id.textViewConnectionWarning);
		assertEquals(View.GONE, warning.getVisibility());
		MainActivity.ShowConnectionWarning(true);
		assertEquals(View.VISIBLE, warning.getVisibility());
		MainActivity.ShowConnectionWarning(false);
		assertEquals(View.GONE, warning.getVisibility());
	}

	@Test
	public void welcomePagesOnFirstStartLeadToSharing()
	{
		AppStart.Launch();
		AishuoWelcomeActivity welcome = AppStart.Follow(AishuoWelcomeActivity.class);
		assertTrue(Preferences.getBoolean(Preference.HasSeenWelcomeScreen));

		Page(welcome).performClick();
		AppStart.Idle();
		assertTrue(welcome.getFragmentManager().findFragmentById(R.id.frameLayoutWelcome) instanceof AishuoWelcomeTwoFragment);
		Page(welcome).performClick();
		AppStart.Idle();
		View three = Page(welcome);
		ToggleButton agree = (ToggleButton) three.findViewById(R.id.toggleButtonAgree);
		assertFalse(agree.isChecked());
		three.findViewById(R.id.shareContent).performClick();
		assertTrue(agree.isChecked());
		three.performClick();

		assertEquals(ShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static View Page(Activity welcome)
	{
		return welcome.getFragmentManager().findFragmentById(R.id.frameLayoutWelcome).getView();
	}

	@Test
	public void tutorialCoachMarksAdvanceAndFinishCloses()
	{
		configured(false);
		AppStart.Launch();
		TutorialActivity tutorial = AppStart.Follow(TutorialActivity.class);
		assertTrue(Preferences.getBoolean(Preference.HasSeenMainTutorial));

		int[] marks = { R.id.coachMark1, R.id.coachMark2, R.id.coachMark3, R.id.coachMark4, R.id.coachMark5 };
		int[] nexts = { R.id.buttonNext1, R.id.buttonNext2, R.id.buttonNext3, R.id.buttonNext4 };
		for (int step = 0; step < marks.length; step++)
		{
			for (int mark = 0; mark < marks.length; mark++)
				assertEquals("step " + step + " mark " + mark, mark == step ? View.VISIBLE : View.GONE,
						tutorial.findViewById(marks[mark]).getVisibility());
			if (step < nexts.length)
				tutorial.findViewById(nexts[step]).performClick();
		}
		assertFalse(tutorial.isFinishing());
		tutorial.findViewById(R.id.buttonFinish).performClick();
		assertTrue(tutorial.isFinishing());
	}

	/** Welcome first, then registration, then the tutorial once; each step resumes main for the next. */
	@Test
	public void startUpStepsComeInOrderAndEachOnlyOnce()
	{
		AppStart.Launch();
		assertEquals(AishuoWelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		AppStart.Launch();
		assertEquals(NewRegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());

		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		AppStart.Launch();
		assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		AppStart.Launch();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Welcome: with the agree toggle off, a tap on page 3 closes the pages; Back closes them too. */
	@Test
	public void welcomeClosesWithoutSharingWhenNotAgreedOrOnBack()
	{
		AishuoWelcomeActivity welcome = Robolectric.buildActivity(AishuoWelcomeActivity.class).setup().get();
		AppStart.Idle();
		AishuoWelcomeActivity.ShowWelcomeThree();
		AppStart.Idle();
		Page(welcome).performClick();
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, false);
		welcome = Robolectric.buildActivity(AishuoWelcomeActivity.class).setup().get();
		welcome.onBackPressed();
		assertTrue(welcome.isFinishing());
		assertTrue(Preferences.getBoolean(Preference.HasSeenWelcomeScreen));
	}

	/** The tutorial's Skip closes it part way through. */
	@Test
	public void tutorialSkipClosesPartWay()
	{
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		tutorial.findViewById(R.id.buttonNext1).performClick();
		tutorial.findViewById(R.id.buttonSkip2).performClick();
		assertTrue(tutorial.isFinishing());
	}
}
