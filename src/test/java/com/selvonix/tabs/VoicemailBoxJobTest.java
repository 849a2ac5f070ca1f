/*
 * Turns on the voicemail feature flag, then flips the settings toggle and checks the outcome in
 * three places: the toggle, the stored preference and the server's account. With a server, a
 * greeting dialog follows. The test records through that dialog, reads the one greeting file from
 * the outbox directory, uploads it and waits until the account holds the same bytes. Without a
 * server, the toggle and the preference end up off and no dialog is shown.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ToggleButton;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.selvonix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The voicemail box is switched on at the node, then a greeting is recorded and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailBoxJobTest extends JobTest
{
	@Test
	public void VoicemailBoxIsSwitchedAtTheNodeAndAGreetingRecorded() throws Exception
	{
		Preferences.setBoolean(Preference.AllowVoicemailBoxFeature, true);
		server = App.Server();
		IshuoMainActivity main = App.StartOnline(server);
		App.Tap(main, R.id.buttonTabSettings);
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButtonVoicemailBox);

		toggle.performClick();
		App.Idle();
		assertTrue(toggle.isChecked());
		assertTrue(Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled));
		// The account object is read once here. Its voicemail fields are polled later, as the
		// server fills them in.
		standin.Account account = server.GetAccount(App.Ext);
		assertTrue("the box is on at the node too", account.voicemailBoxEnabled);
		Dialog greeting = App.Dialog();
		Button record = (Button) greeting.findViewById(R.id.buttonConfirm);
		assertEquals("Record", record.getText().toString());

		record.performClick();
		// Record counts down 3-2-1, records and stops at Stop (or by itself after ten seconds).
		App.Await("the recording", () -> {
			// Each poll renders the dialog's decor view before it reads the button label.
			App.Frame(greeting.getWindow().getDecorView());
			return record.getText().toString().matches("Stop recording|Upload");
		});
		// The recording may already have stopped by itself. In that case the label already reads
		// Upload and no Stop click is needed.
		if (record.getText().toString().equals("Stop recording"))
			record.performClick();
		assertEquals("Upload", record.getText().toString());
		java.io.File[] recorded = new java.io.File(com.peltadex.android.horizoncalllibrary.support.FileSystem.GetUserVoicemailOutboxDir()).listFiles((dir, name) -> name.startsWith("greeting"));
		assertEquals(1, recorded.length);
		// The bytes are read before Upload, so the final comparison shows the server kept the file
		// byte for byte.
		byte[] bytes = java.nio.file.Files.readAllBytes(recorded[0].toPath());
		record.performClick();
		App.Settle();
		assertFalse(greeting.isShowing());
		// The dialog closes before the greeting reaches the node, hence the wait.
		App.Await("the greeting kept at the node", () -> account.voicemailGreeting != null);
		org.junit.Assert.assertArrayEquals(bytes, account.voicemailGreeting);
	}

	@Test
	public void WithoutAnAnswerFromTheNodeTheToggleGoesBack()
	{
		Preferences.setBoolean(Preference.AllowVoicemailBoxFeature, true);
		// This test starts no server, so no node answers the switch.
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonTabSettings);
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButtonVoicemailBox);
		toggle.performClick();
		App.Idle();
		assertFalse(toggle.isChecked());
		assertFalse(Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled));
		// No greeting dialog opens when the switch does not take.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
