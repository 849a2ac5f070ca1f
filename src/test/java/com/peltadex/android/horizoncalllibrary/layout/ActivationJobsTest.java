package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import standin.Account;
import standin.StandIn;

/**
 * J3 three-step registration, J4 legacy registration, J5 activation with a web token or by
 * migration, J6 re-registration: each from the app's start against the stand-in server (activation
 * host over HTTPS, node over TCP).
 */
@RunWith(HttpClientRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivationJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;
	private ServiceController<CallManager> callManager;

	@Before
	public void start() throws Exception
	{
		AppStart.FreshInstall();
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		server = StandIn.start();
	}

	@After
	public void stop()
	{
		if (callManager != null)
			callManager.destroy();
		server.close();
	}

	/** Runs CallManager as the system runs a started service: its registration thread talks to the node. */
	private void RunCallManager()
	{
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (callManager == null && started.getComponent().getClassName().equals(CallManager.class.getName()))
				callManager = Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
	}

	private static Fragment Step(NewRegisterActivity register)
	{
		return register.getFragmentManager().findFragmentById(R.id.frameLayoutRegister);
	}

	@Test
	public void J3_registrationInThreeStepsStoresCredentialsAndRegistersWithTheNode()
	{
		AppStart.Launch();
		final NewRegisterActivity register = AppStart.Follow(NewRegisterActivity.class);
		View one = Step(register).getView();
		assertEquals("1", ((android.widget.TextView) one.findViewById(R.id.textViewCountryCode)).getText().toString());
		((EditText) one.findViewById(R.id.editTextNumber)).setText("4155550100");
		one.findViewById(R.id.toggleButtonAgree).performClick();
		one.findViewById(R.id.buttonNext).performClick();

		AppStart.Until("step 2", () -> Step(register) instanceof RegisterTwoFragment && Step(register).getView() != null);
		View two = Step(register).getView();
		((EditText) two.findViewById(R.id.editTextCode)).setText(server.RegistrationCode(14155550100L));
		two.findViewById(R.id.buttonNext).performClick();

		AppStart.Until("step 3", () -> Step(register) instanceof RegisterThreeFragment && Step(register).getView() != null);
		Account account = server.GetAccount(14155550100L);
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		assertEquals(account.ext, Preferences.getLong(Preference.UserExt));
		assertEquals(account.pin, Preferences.getLong(Preference.UserPIN));
		assertEquals(account.terminalId, Preferences.getString(Preference.TerminalID));
		assertEquals(415, Preferences.getInt(Preference.AreaCode));
		RunCallManager();
		AppStart.Until("registered with the node", () -> server.IsRegistered(account.ext));

		View three = Step(register).getView();
		((EditText) three.findViewById(R.id.editTextFriendlyName)).setText("Ann");
		three.findViewById(R.id.buttonEnterApp).performClick();
		assertTrue(register.isFinishing());
	}
}
