/*
 * Opens the chat screen the way the main screen does for a contact. Preferences mark the install
 * as configured, and one incoming message is stored for the contact.
 * MainActivity.ShowMessageActivity then starts MessagesActivity, which the test builds from the
 * started Intent. The checks cover the contact shown, the single message listed, the unread count
 * and the draft text.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.StartType;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat screen as the main screen opens it for a contact. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest
{
	@Test
	public void opensTheConversationWithTheContactShowMessageActivityNamesAndMarksItRead()
	{
		Application app = RuntimeEnvironment.getApplication();
		// These preferences give an already configured install. Country code 44 is what the local
		// number below is read against.
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		Preferences.setInt(Preference.CountryCode, 44);
		Robolectric.buildActivity(IshuoMainActivity.class).setup();
		// Stored under the "00" international form, the same value the chat reports later as the
		// contact's ext.
		Session.WriteMessageToDb(new DbMessage("00447700900456", 0, "hi there", DataMessageSegmentType.Text.getProtocolValue(),
				Convert.GetGMTString(Calendar.getInstance()), 0, true, "", "", 1L, 0, false));
		// The database outlives each test's application: count from what is there.
		int unread = Session.GetUnreadMessageCount();

		// The local number "07700 900456" with country code 44 becomes "00447700900456", as
		// asserted below. "hello" is the text to prefill.
		MainActivity.ShowMessageActivity("07700 900456", StartType.MESSAGE, "hello", null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagesActivity.class.getName(), started.getComponent().getClassName());
		MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, started).setup().get();
		// Runs what the screen posted to the main thread during setup, so the checks see its
		// finished state.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("00447700900456", MessagesActivity.GetContactUserext());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.linearLayoutContactInfo).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.viewAbbeyContactFilter).getVisibility());
		assertEquals("+447700900456", ((TextView) chat.findViewById(R.id.textViewContactNumber)).getText().toString());
		assertEquals(1, ((ListView) chat.findViewById(R.id.listViewMessages)).getAdapter().getCount());
		// The count drops by exactly one: opening the chat marked the stored message read.
		assertEquals(unread - 1, Session.GetUnreadMessageCount());
		assertEquals("hello", ((TextView) chat.findViewById(R.id.editTextMessage)).getText().toString());
	}
}
