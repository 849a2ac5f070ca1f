/*
 * Works the settings tab of the main screen: the account line and version, the find-users lookup
 * against a started server, the own name and picture, and the ring-back tone. File choices go
 * through App.InstallPicker and App.Pick, which answer the screen's picker with a file the test
 * wrote itself. The checks read back Preferences, Session and the files the app writes, so each
 * assertion covers a stored result and not only what the screen shows.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.selvonix.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The settings tab (account, find users), the own profile and the ring-back tone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest extends JobTest
{
	@Test
	public void SettingsShowTheAccountAndFindUsersMarksAppUsersAmongContacts() throws Exception
	{
		TestContacts.Install();
		TestContacts.Add("Alice Wu", "+8613900000001");
		TestContacts.Add("Bob Stone", "+8613900000002");
		server = App.Server();
		// Only Bob's number is activated on the server, so only he may be marked as an app user.
		server.Activate(8613900000002L);
		IshuoMainActivity main = App.StartOnline(server);
		// The contacts list is rebuilt and settled first, so both contacts are in the app's list
		// before find users runs.
		new com.peltadex.android.horizoncalllibrary.asynctask.RebuildContactsTask().Execute();
		App.Settle();

		App.Tap(main, R.id.buttonTabSettings);
		// The extension shows with a leading "+", and the version reads "1.0".
		assertEquals("+" + App.Ext, ((TextView) main.findViewById(R.id.textViewUserExtension)).getText().toString());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.textViewVersion)).getText().toString());
		App.Tap(main, R.id.buttonFindUsers);
		// The lookup answer arrives asynchronously. The test waits for Bob, then checks that Alice
		// stayed unmarked.
		App.Await("Bob found as an app user", () -> Session.IsAppUser("+8613900000002"));
		assertFalse(Session.IsAppUser("+8613900000001"));

		App.Tap(main, R.id.buttonTabContacts);
		App.Settle();
		// The app-friend toggle filters the contacts to app users, leaving only Bob under his
		// letter.
		App.Tap(main, R.id.toggleButtonAppFriend);
		assertEquals("[B, Bob Stone]", ContactsJobTest.Rows((android.widget.ListView) main.findViewById(R.id.listViewContacts)));
	}

	@Test
	public void OwnNameAndPictureAreStoredAndMarkedForSending() throws Exception
	{
		IshuoMainActivity main = App.Start();
		ConversationsJobTest.Received("8613900000001", "hello", 1);
		App.InstallPicker("image/*");
		App.Tap(main, R.id.buttonTabSettings);

		App.Tap(main, R.id.relativeLayoutFriendlyName);
		((EditText) App.Dialog().findViewById(R.id.editTextValue)).setText("B");
		App.TapDialog(R.id.buttonConfirm);
		assertEquals("The name is too short.", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann", Preferences.getString(Preference.FriendlyName));

		App.Tap(main, R.id.relativeLayoutFriendlyName);
		((EditText) App.Dialog().findViewById(R.id.editTextValue)).setText("Annie");
		App.TapDialog(R.id.buttonConfirm);
		assertEquals("Annie", Preferences.getString(Preference.FriendlyName));
		assertEquals("Annie", ((TextView) main.findViewById(R.id.textViewFriendlyName)).getText().toString());

		// A 40 by 40 PNG is written to the app's files directory; it is the picture the picker
		// hands back.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		App.Tap(main, R.id.imageViewProfilePicture);
		App.Pick(main, photo);
		// The picked image is saved, with some content, as profile_picture.png in the user images
		// directory.
		assertTrue(new File(FileSystem.GetUserImagesDir(), "profile_picture.png").length() > 0);

		// This is read once before the tab switch. Afterwards the same call must report false,
		// meaning the chat is due to get the new profile.
		Session.isNewMetaDataSent("8613900000001");
		App.Tap(main, R.id.buttonTabDialpad);
		assertFalse("the chat is marked to get the new profile", Session.isNewMetaDataSent("8613900000001"));
	}

	@Test
	public void RingBackToneTakesAnMp3RefusesAWavAndRecordsUpToItsLimit() throws Exception
	{
		// Custom ring-back media is allowed, so the toggle on the settings tab takes part.
		Preferences.setBoolean(Preference.AllowCustomProgressMedia, true);
		IshuoMainActivity main = App.Start();
		App.InstallPicker("audio/mpeg3");
		App.Tap(main, R.id.buttonTabSettings);
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButtonCustomProgressMedia);

		File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.wav");
		// Both files are empty and both come through the same picker type, yet the .wav is refused
		// and the .mp3 accepted, so the file name is what decides.
		new FileOutputStream(wav).close();
		// Turning the toggle on asks for confirmation before the picker opens.
		toggle.performClick();
		App.TapDialog(R.id.buttonConfirm);
		App.Pick(main, wav);
		assertFalse(toggle.isChecked());
		// A refused file leaves the toggle off, shows the allowed formats and stores no choice.
		assertEquals("Allowed file formats: MP3, SPX", ((TextView) App.Dialog().findViewById(R.id.textViewMessage)).getText().toString());
		assertEquals("", Preferences.getString(Preference.ChosenCustomProgressMedia));

		File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.mp3");
		new FileOutputStream(mp3).close();
		toggle.performClick();
		App.TapDialog(R.id.buttonConfirm);
		App.Pick(main, mp3);
		assertTrue(toggle.isChecked());
		assertEquals(mp3.getPath(), Preferences.getString(Preference.ChosenCustomProgressMedia));

		// Recorded from the microphone and left to run: it stops by itself after ten seconds and is kept.
		toggle.performClick();
		// The first click turns the mp3 choice off, which empties the preference that the wait
		// below watches. The second click opens the recording dialog.
		toggle.performClick();
		android.app.Dialog dialog = App.Dialog();
		dialog.findViewById(R.id.buttonRecord).performClick();
		// Each poll draws a frame of the dialog. The wait ends once the recording is stored as the
		// chosen media.
		App.Await("the timed stop", () -> {
			App.Frame(dialog.getWindow().getDecorView());
			return !Preferences.getString(Preference.ChosenCustomProgressMedia).isEmpty();
		});
		// The recording is kept as an existing progress_media.spx file, and the settings line
		// shows the recorded label.
		assertTrue(Preferences.getString(Preference.ChosenCustomProgressMedia).endsWith("/progress_media.spx"));
		assertTrue(new File(Preferences.getString(Preference.ChosenCustomProgressMedia)).exists());
		assertEquals("  [ Recorded ]", ((TextView) main.findViewById(R.id.textViewChosenCustomProgressMedia)).getText().toString());
	}
}
