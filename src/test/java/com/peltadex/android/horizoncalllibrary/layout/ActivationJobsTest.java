/*
 * Runs each activation path end to end from the launcher, with AppStart resetting statics in start
 * and a fresh StandIn server per test. Screens are followed from the shadow application's queue of
 * started activities, and background HTTPS and TCP work is awaited with AppStart.Until. Results
 * are read from Preferences and from the accounts the server holds. RunCallManager turns the
 * queued CallManager start into a running service, which stop destroys along with the server.
 * PageWebView, installed as a shadow, plays or renders the activation host's pages where the
 * screens load them.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.net.BindException;

import standin.Account;
import standin.StandIn;

/**
 * Three-step registration, legacy registration, activation with a web token or by migration,
 * re-registration: each from the app's start against the stand-in server (activation
 * host over HTTPS, node over TCP).
 */
@RunWith(HttpClientRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = PageWebView.class)
public class ActivationJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;
	/**
	 * Set by RunCallManager only when a test needs node registration; it stays null otherwise.
	 */
	private ServiceController<CallManager> callManager;

	@Before
	public void start() throws Exception
	{
		// FreshInstall comes before any screen is built, since statics from an earlier test would
		// otherwise carry over.
		AppStart.FreshInstall();
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		server = Start();
	}

	/** Other test JVMs on this machine may hold the stand-in's fixed ports for a while. */
	private static StandIn Start() throws Exception
	{
		// Up to 61 tries: a BindException after the sixtieth sleep, about 120 s of waiting at 2 s
		// each, is rethrown; any other exception ends the loop at once.
		for (int attempt = 0; ; attempt++)
		{
			try
			{
				return StandIn.start();
			}
			catch (BindException e)
			{
				if (attempt == 60)
					throw e;
				Thread.sleep(2000);
			}
		}
	}

	@After
	public void stop()
	{
		// Both checks cover a failed start and a test that never ran CallManager.
		if (callManager != null)
			callManager.destroy();
		if (server != null)
			server.close();
	}

	/** Runs CallManager as the system runs a started service: its registration thread talks to the node. */
	private void RunCallManager()
	{
		Intent started;
		// Drains every queued service start; only the first CallManager intent builds a service,
		// and later ones are discarded along with any other service.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (callManager == null && started.getComponent().getClassName().equals(CallManager.class.getName()))
				callManager = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
	}

	private static Fragment Step(NewRegisterActivity register)
	{
		// The three steps swap fragments in frameLayoutRegister, so the current step is whatever
		// fragment holds it now.
		return register.getFragmentManager().findFragmentById(R.id.frameLayoutRegister);
	}

	@Test
	public void registrationInThreeStepsStoresCredentialsAndRegistersWithTheNode()
	{
		// A UK SIM; the number typed as people write it, with its leading zero.
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("gb");
		AppStart.Launch();
		final NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		View one = Step(register).getView();
		// The gb SIM set above must make step one show 44.
		assertEquals("44", ((TextView) one.findViewById(R.id.textViewCountryCode)).getText().toString());
		((EditText) one.findViewById(R.id.editTextNumber)).setText("07700900123");
		one.findViewById(R.id.toggleButtonAgree).performClick();
		one.findViewById(R.id.buttonNext).performClick();

		// Waits for both the fragment swap and its view, since findViewById on step two needs the
		// view created.
		AppStart.Until("step 2", () -> Step(register) instanceof RegisterTwoFragment && Step(register).getView() != null);
		View two = Step(register).getView();
		((EditText) two.findViewById(R.id.editTextCode)).setText(server.RegistrationCode(447700900123L));
		two.findViewById(R.id.buttonNext).performClick();

		AppStart.Until("step 3", () -> Step(register) instanceof RegisterThreeFragment && Step(register).getView() != null);
		// The server keys the account by 447700900123: the leading zero typed in step one was
		// dropped and 44 put in front.
		Account account = server.GetAccount(447700900123L);
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertEquals(account.ext, Preferences.getLong(Preference.UserExt));
		assertEquals(account.pin, Preferences.getLong(Preference.UserPIN));
		assertEquals(account.terminalId, Preferences.getString(Preference.TerminalID));
		assertEquals(44, Preferences.getInt(Preference.CountryCode));
		// CallManager was only queued as a start request; running it here lets its registration
		// reach the node.
		RunCallManager();
		AppStart.Until("registered with the node", () -> server.IsRegistered(account.ext));

		View three = Step(register).getView();
		((EditText) three.findViewById(R.id.editTextFriendlyName)).setText("Ann");
		three.findViewById(R.id.buttonEnterApp).performClick();
		assertTrue(register.isFinishing());
	}

	/** Step 2 with a code the server did not send: its message is shown and nothing is stored. */
	@Test
	public void wrongRegistrationCodeIsRefusedByTheServer()
	{
		AppStart.Launch();
		final NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		View one = Step(register).getView();
		((EditText) one.findViewById(R.id.editTextNumber)).setText("4155550122");
		one.findViewById(R.id.toggleButtonAgree).performClick();
		one.findViewById(R.id.buttonNext).performClick();
		AppStart.Until("step 2", () -> Step(register) instanceof RegisterTwoFragment && Step(register).getView() != null);
		// No SIM country is set in this test, and the server keys the number with 1 in front.
		String code = server.RegistrationCode(14155550122L);
		// The code typed next differs from the sent one in every case: 111111 when the server sent
		// 000000, else 000000.
		View two = Step(register).getView();
		((EditText) two.findViewById(R.id.editTextCode)).setText(code.equals("000000") ? "111111" : "000000");
		two.findViewById(R.id.buttonNext).performClick();

		AppStart.Until("refused", () -> "Wrong registration code".equals(AppStart.DialogMessage()));
		// Nothing from a refused step two reaches Preferences, and the screen stays on step two
		// for another try.
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertEquals(0, Preferences.getLong(Preference.UserExt));
		assertTrue(Step(register) instanceof RegisterTwoFragment);
	}

	@Test
	public void legacyRegistrationSendsTokenThenTokenActivates() throws Exception
	{
		AppStart.Launch();
		// The legacy screen is built directly rather than followed from the launcher's queue.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		AppStart.Idle();
		assertEquals("1", register.textViewCountryCode.getText().toString());
		((EditText) register.findViewById(R.id.editTextMobileNumber)).setText("4155550111");
		register.findViewById(R.id.toggleButtonAgree).performClick();
		register.findViewById(R.id.buttonLetsStart).performClick();
		// The shadow WebView plays the page the button opened, and idling lets its reply reach the
		// screen.
		PageWebView.PlayPage();
		AppStart.Idle();

		assertEquals("An activation SMS was sent to +14155550111", AppStart.DialogMessage());
		assertTrue(Preferences.getBoolean(Preference.RegisterInProgress));
		// 415 is the area code taken from the number 4155550111 after country code 1.
		assertEquals(415, Preferences.getInt(Preference.AreaCode));
		assertEquals(View.VISIBLE, register.findViewById(R.id.buttonEnterCode).getVisibility());

		// Queued starts are cleared so Follow reads only the screen the Enter code button starts.
		shadowOf(app).clearNextStartedActivities();
		register.findViewById(R.id.buttonEnterCode).performClick();
		ProvisioningActivity provisioning = AppStart.Follow(ProvisioningActivity.class);
		((EditText) provisioning.findViewById(R.id.editTextToken)).setText(server.WebToken(14155550111L));
		provisioning.findViewById(R.id.buttonLetsStart).performClick();

		AppStart.Until("activated", () -> Preferences.getBoolean(Preference.AlreadyConfigured));
		Account account = server.GetAccount(14155550111L);
		assertEquals(account.ext, Preferences.getLong(Preference.UserExt));
		assertEquals(account.terminalId, Preferences.getString(Preference.TerminalID));
		AppStart.Until("both screens closed", () -> provisioning.isFinishing() && register.isFinishing());
	}

	@Test
	public void migrationActivatesWithTheStoredNumberAndPin() throws Exception
	{
		// The account exists on the server first; its ext and PIN are then stored as an earlier
		// install would have left them.
		Account account = server.Activate(353871230000L);
		Preferences.setLong(Preference.UserExt, account.ext);
		Preferences.setLong(Preference.UserPIN, account.pin);
		AppStart.Launch();
		ProvisioningActivity provisioning = Robolectric.buildActivity(ProvisioningActivity.class,
				new Intent(app, ProvisioningActivity.class).putExtra("EXTRA_USER_EXT", String.valueOf(account.ext))).setup().get();
		// The message argument shows the URL when the check fails; the page must go to the migrate
		// path on port 8443.
		assertTrue(PageWebView.LastUrl(), PageWebView.LastUrl().contains("localhost:8443/migrate?"));
		PageWebView.PlayPage();
		AppStart.Idle();

		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertEquals(server.GetAccount(account.ext).terminalId, Preferences.getString(Preference.TerminalID));
		assertTrue(provisioning.isFinishing());
	}

	/**
	 * From a fresh install, the number and PIN of an existing account go to the activation host's
	 * migration page: a wrong PIN is refused and leaves the app unconfigured; the right one stores the
	 * credentials the server issued and closes registration.
	 */
	@Test
	public void reregistrationWithNumberAndPinConfiguresTheApp()
	{
		Account account = server.Activate(353871230002L);
		AppStart.Launch();
		NewRegisterActivity start = AppStart.Follow(NewRegisterActivity.class);
		// Built directly as in the legacy test, while the launcher's NewRegisterActivity stays
		// open as start.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Cleared so Follow picks up the ReregisterActivity the button starts.
		shadowOf(app).clearNextStartedActivities();
		register.findViewById(R.id.buttonShowReregistration).performClick();
		ReregisterActivity reregister = AppStart.Follow(ReregisterActivity.class);
		((EditText) reregister.findViewById(R.id.editTextNumber)).setText(String.valueOf(account.ext));
		((EditText) reregister.findViewById(R.id.editTextPin)).setText(String.valueOf(account.pin + 1));
		// The PIN typed above is one more than the account's, so the server refuses it.
		reregister.findViewById(R.id.buttonReregister).performClick();
		AppStart.Until("refused", () -> app.getString(R.string.Error_Wrong_PIN).equals(AppStart.DialogMessage()));
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertFalse(reregister.isFinishing());

		((EditText) reregister.findViewById(R.id.editTextPin)).setText(String.valueOf(account.pin));
		reregister.findViewById(R.id.buttonReregister).performClick();
		AppStart.Until("re-registered", () -> Preferences.getBoolean(Preference.AlreadyConfigured));
		// Success closes both the reregistration screen and the NewRegisterActivity opened from
		// the launcher.
		AppStart.Until("closed", () -> reregister.isFinishing() && start.isFinishing());
		assertEquals(account.ext, Preferences.getLong(Preference.UserExt));
		assertEquals(account.pin, Preferences.getLong(Preference.UserPIN));
		assertEquals(server.GetAccount(account.ext).terminalId, Preferences.getString(Preference.TerminalID));
		// 353 comes from the number 353871230002 the account was activated with.
		assertEquals(353, Preferences.getInt(Preference.CountryCode));
	}

	/**
	 * Activation replies that refuse: an unknown token (WRONGTOKEN, from the server), a wrong PIN
	 * on migration (WRONGPARAMETERS, from the server) and an expired token (TOKENEXPIRED: the
	 * stand-in never expires tokens, so the page plays that reply). Each shows its error and the
	 * app stays unconfigured.
	 */
	@Test
	public void refusedActivationShowsWhyAndLeavesTheAppUnconfigured() throws Exception
	{
		AppStart.Launch();
		// The token arrives as an extra, as a link would deliver it; 99999999 is unknown to the
		// server.
		ActivityController<ProvisioningActivity> open = Robolectric.buildActivity(ProvisioningActivity.class,
				new Intent(app, ProvisioningActivity.class).putExtra("EXTRA_TOKEN", "99999999")).setup();
		ProvisioningActivity provisioning = open.get();
		AppStart.Until("token refused", () -> app.getString(R.string.Error_Invalid_Token).equals(AppStart.DialogMessage()));
		// After a second of real time and another idle the same error must still be shown, with no
		// later reply replacing it.
		Thread.sleep(1000);
		AppStart.Idle();
		assertEquals(app.getString(R.string.Error_Invalid_Token), AppStart.DialogMessage());
		// a second link while the screen is open: its token is the one kept and sent
		open.pause().newIntent(new Intent(app, ProvisioningActivity.class).putExtra("EXTRA_TOKEN", "88888888")).resume();
		// pause, newIntent and resume hand the second token to the open screen, which puts it in
		// the token field.
		assertEquals("88888888", ((EditText) provisioning.findViewById(R.id.editTextToken)).getText().toString());
		// inProgress drops once the second request has been answered.
		AppStart.Until("second token refused", () -> !ProvisioningActivity.inProgress);

		Account account = server.Activate(353871230001L);
		Preferences.setLong(Preference.UserExt, account.ext);
		// One more than the real PIN, so the migration page is refused.
		Preferences.setLong(Preference.UserPIN, account.pin + 1);
		provisioning = Robolectric.buildActivity(ProvisioningActivity.class,
				new Intent(app, ProvisioningActivity.class).putExtra("EXTRA_USER_EXT", String.valueOf(account.ext))).setup().get();
		PageWebView.PlayPage();
		AppStart.Idle();
		assertEquals(app.getString(R.string.Error_Wrong_PIN), AppStart.DialogMessage());

		// Render puts that reply on the page itself instead of a server response.
		PageWebView.Render("TOKENEXPIRED");
		AppStart.Idle();
		assertEquals(app.getString(R.string.Error_Token_Expired), AppStart.DialogMessage());

		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));
		// Back is pressed while the error is shown, and the screen must stay open.
		provisioning.onBackPressed();
		assertFalse(provisioning.isFinishing());
	}
}
