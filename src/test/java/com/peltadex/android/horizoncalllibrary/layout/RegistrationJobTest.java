/*
 * Checks the three-step registration of NewRegisterActivity, the legacy RegisterActivity and
 * ReregisterActivity, each launched from a fresh install with the welcome screen marked seen.
 * NewRegisterActivity shows its steps as fragments in frameLayoutRegister, which Step reads. Each
 * test fills fields, taps buttons, and checks toasts, dialog messages, preferences and whether the
 * screen finishes. All of these checks happen before any registration request goes out.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Three-step registration (NewRegisterActivity), legacy registration (RegisterActivity) and
 * re-registration (ReregisterActivity): the jobs from the launcher and the checks they make
 * before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() throws Exception
	{
		// Every test begins with AppStart.FreshInstall. Tests that need more state, such as
		// RegisterInProgress, set it after this.
		AppStart.FreshInstall();
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
	}

	private static View Step(NewRegisterActivity register)
	{
		// After a step change, the main looper must be idled (AppStart.Idle) before this finds the
		// new fragment.
		return register.getFragmentManager().findFragmentById(R.id.frameLayoutRegister).getView();
	}

	/** Step 1: Next needs Preference_Min_Phone_Number_Size (7) digits, then the accepted terms; Back stays. */
	@Test
	public void numberTooShortOrTermsNotAcceptedSendsNothing()
	{
		AppStart.Launch();
		NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		View one = Step(register);
		EditText number = (EditText) one.findViewById(R.id.editTextNumber);
		Button next = (Button) one.findViewById(R.id.buttonNext);

		// Six digits are one short of the minimum of 7. Next is disabled, and a click still shows
		// the too-short toast.
		number.setText("871234");
		assertFalse(next.isEnabled());
		next.performClick();
		assertEquals(app.getString(R.string.Error_Phone_Number_Too_Short), ShadowToast.getTextOfLatestToast());

		// Seven digits enable Next. With the terms not accepted, a dialog refuses, and
		// RegisterInProgress stays false.
		number.setText("8712345");
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals(AppStrings.Error_Accept_Terms_And_Conditions, AppStart.DialogMessage());
		assertFalse(Preferences.getBoolean(Preference.RegisterInProgress));

		// Back on step 1 does not finish the screen.
		register.onBackPressed();
		assertFalse(register.isFinishing());
	}

	/** Step 2 (a registration in progress reopens there): the code takes 4 to 8 digits; "back" returns to step 1. */
	@Test
	public void codeTooShortIsRefusedAndLongerCodesAreCut()
	{
		// With RegisterInProgress set before launch, the screen reopens at step 2.
		Preferences.setBoolean(Preference.RegisterInProgress, true);
		AppStart.Launch();
		NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		View two = Step(register);
		EditText code = (EditText) two.findViewById(R.id.editTextCode);
		Button next = (Button) two.findViewById(R.id.buttonNext);

		// Three digits are one below the minimum of 4.
		code.setText("123");
		assertFalse(next.isEnabled());
		next.performClick();
		assertEquals(app.getString(R.string.Error_Reg_Code_Too_Short), ShadowToast.getTextOfLatestToast());
		// Ten digits are cut to the first eight, which are enough to enable Next.
		code.setText("1234567890");
		assertEquals("12345678", code.getText().toString());
		assertTrue(next.isEnabled());

		// The back link swaps step 1 in only after the looper is idled.
		two.findViewById(R.id.textViewBack).performClick();
		AppStart.Idle();
		assertTrue(register.getFragmentManager().findFragmentById(R.id.frameLayoutRegister) instanceof RegisterOneFragment);
	}

	/** Step 3: a name of 2 to 20 characters is kept and closes registration; others are refused. */
	@Test
	public void friendlyNameMustBeTwoToTwentyCharacters()
	{
		AppStart.Launch();
		NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		register.ShowRegisterThree(true);
		// Lets the fragment change to step 3 finish before Step reads it.
		AppStart.Idle();
		View three = Step(register);
		EditText name = (EditText) three.findViewById(R.id.editTextFriendlyName);
		View enter = three.findViewById(R.id.buttonEnterApp);

		// "A" has 1 character, below 2. The 21 letters A to U are one above 20. Both are refused
		// and leave the screen open.
		name.setText("A");
		enter.performClick();
		assertEquals(app.getString(R.string.Text_Name_Too_Short), AppStart.DialogMessage());
		name.setText("ABCDEFGHIJKLMNOPQRSTU");
		enter.performClick();
		assertEquals(app.getString(R.string.Text_Name_Too_Long), AppStart.DialogMessage());
		assertFalse(register.isFinishing());

		// "Ann" has 3 characters. It is stored as the friendly name, marks the details entered and
		// finishes registration.
		name.setText("Ann");
		enter.performClick();
		assertEquals("Ann", Preferences.getString(Preference.FriendlyName));
		assertTrue(Preferences.getBoolean(Preference.HasEnteredDetails));
		assertTrue(register.isFinishing());
	}

	/** The legacy screen: without the accepted terms nothing is sent; Back stays; it leads on to re-registration. */
	@Test
	public void legacyRegistrationNeedsTermsAndLeadsToReregistration()
	{
		AppStart.Launch();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.editTextMobileNumber)).setText("871234567");
		register.findViewById(R.id.buttonLetsStart).performClick();
		assertEquals(AppStrings.Error_Accept_Terms_And_Conditions, AppStart.DialogMessage());
		assertEquals(View.GONE, register.findViewById(R.id.buttonEnterCode).getVisibility());

		register.onBackPressed();
		assertFalse(register.isFinishing());

		// Clearing the started activities lets Follow see the Intent from this tap, not an earlier
		// one.
		shadowOf(app).clearNextStartedActivities();
		register.findViewById(R.id.buttonShowReregistration).performClick();
		AppStart.Follow(ReregisterActivity.class);
	}

	/**
	 * With the number or the PIN empty a tap does nothing (no request, no message); a number too
	 * short for an area code is still sent.
	 */
	@Test
	public void reregistrationWithAnEmptyFieldDoesNothingAndAShortNumberIsSent()
	{
		AppStart.Launch();
		ReregisterActivity reregister = Robolectric.buildActivity(ReregisterActivity.class).setup().get();
		EditText number = (EditText) reregister.findViewById(R.id.editTextNumber);
		EditText pin = (EditText) reregister.findViewById(R.id.editTextPin);

		// The first tap has a number but no PIN; the second has a PIN but no number. Neither sets
		// inProgress, shows a dialog or stores a country code.
		number.setText("353871234567");
		reregister.findViewById(R.id.buttonReregister).performClick();
		number.setText("");
		pin.setText("1234");
		reregister.findViewById(R.id.buttonReregister).performClick();
		AppStart.Idle();

		assertFalse(ReregisterActivity.inProgress);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, Preferences.getInt(Preference.CountryCode));

		// Two digits, with the PIN still "1234", are enough to start re-registration.
		number.setText("12");
		reregister.findViewById(R.id.buttonReregister).performClick();
		assertTrue(ReregisterActivity.inProgress);
	}
}
