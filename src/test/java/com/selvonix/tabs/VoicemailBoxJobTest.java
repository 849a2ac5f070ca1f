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


/** J14: the voicemail box is switched on at the node, then a greeting is recorded and uploaded. */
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
		Dialog greeting = App.Dialog();
		Button record = (Button) greeting.findViewById(R.id.buttonConfirm);
		assertEquals("Record", record.getText().toString());

		record.performClick();
		// Record counts down 3-2-1, records and stops at Stop (or by itself after ten seconds).
		App.Await("the recording", () -> {
			App.Frame(greeting.getWindow().getDecorView());
			return record.getText().toString().matches("Stop recording|Upload");
		});
		if (record.getText().toString().equals("Stop recording"))
			record.performClick();
		assertEquals("Upload", record.getText().toString());
		record.performClick();
		App.Settle();
		assertFalse(greeting.isShowing());
	}

	@Test
	public void WithoutAnAnswerFromTheNodeTheToggleGoesBack()
	{
		Preferences.setBoolean(Preference.AllowVoicemailBoxFeature, true);
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonTabSettings);
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButtonVoicemailBox);
		toggle.performClick();
		App.Idle();
		assertFalse(toggle.isChecked());
		assertFalse(Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled));
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
