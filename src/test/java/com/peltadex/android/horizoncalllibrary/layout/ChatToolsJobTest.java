/*
 * Exercises the chat's option menu and the per-message menu. Each action is checked through its
 * effect: the activity intent it starts, read from Robolectric's started-activity queues, a
 * preference it flips, the background it stores, the file it writes, or the segment B receives.
 * The second test ends by building a new activity from the forward intent and sending from it. The
 * forwarded text must therefore reach B through a chat opened with no contact.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.selvonix.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The chat's menu tools and the per-message actions. */
@RunWith(RobolectricTestRunner.class)
public class ChatToolsJobTest
{
	@Test
	public void menuCallsSavesMutesSetsBackgroundAndExports() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			chat.InstallPickers();
			MessagesActivity messages = chat.OpenChat();

			messages.findViewById(R.id.linearLayoutOptionCall).performClick();
			Intent call = shadowOf(chat.app).getNextStartedActivity();
			assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
			// Call and add-contact both receive B's number with a leading 00.
			assertEquals("00447700900002", call.getStringExtra(CallActivity.ExtraPhoneNumber));

			messages.findViewById(R.id.linearLayoutOptionAddContact).performClick();
			// Add contact starts for a result, so its intent is read from the activity's queue
			// rather than the application's.
			Intent save = shadowOf(messages).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_INSERT, save.getAction());
			assertEquals("00447700900002", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));

			// Mute is a boolean preference keyed by the contact's ext. The test checks that it
			// flips, because its starting value is not fixed here.
			String mute = "NotificationsEnabled" + MessagesActivity.ContactUserext;
			boolean before = Preferences.getBoolean(mute);
			messages.findViewById(R.id.linearLayoutOptionNotifications).performClick();
			assertEquals(!before, Preferences.getBoolean(mute));

			File picture = ChatApp.WriteFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wall.jpg"), ChatApp.Jpeg());
			messages.findViewById(R.id.linearLayoutOptionSetBackground).performClick();
			ChatApp.Answer(messages, gallery -> new Intent().setData(Uri.fromFile(picture)));
			assertNotNull(MessagesActivity.imageViewBackground.getDrawable());
			// The chosen file's path is stored for this contact, and GetBackground returns it.
			assertEquals(picture.getPath(), messages.GetBackground(MessagesActivity.ContactUserext));

			File export = new File(FileSystem.ConversationsDir);
			// The finally block removes the export folder even when an assertion fails, so files
			// left by one run cannot break a later run.
			try
			{
				messages.findViewById(R.id.linearLayoutOptionExportConversation).performClick();
				assertEquals("Conversation saved", ShadowToast.getTextOfLatestToast());
				File[] files = export.listFiles();
				// Exactly one exported file is expected, so any leftover file would break this
				// count.
				assertEquals(1, files.length);
				assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("hello from B"));
			}
			finally
			{
				// the app writes to "sdcard/..." relative to the working directory
				for (File f = export; f != null && f.getPath().startsWith("sdcard"); f = f.getParentFile())
				{
					// Each step deletes the folder's files and then the folder itself, moving up
					// only while the path still starts with sdcard.
					File[] left = f.listFiles();
					if (left != null)
						for (File l : left)
							l.delete();
					f.delete();
				}
			}
		}
	}

	@Test
	public void messageMenuRecallsForwardsAndDeletes() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			MessagesActivity messages = chat.OpenChat();
			((TextView) messages.findViewById(R.id.editTextMessage)).setText("hi B");
			ChatApp.Send(messages);
			// The id B received is kept so the recall can be checked against this same message.
			long sent = chat.Got(0x00).messageId;
			ChatApp.Await("delivered", () -> ChatApp.Shown().contains("hi B | Delivered"));

			ChatApp.MessageMenu("hi B", "Recall message");
			// The recall segment carries that id as a little-endian long.
			assertEquals(sent, ByteBuffer.wrap(chat.Got(0x18).segments.get(0x18)).order(ByteOrder.LITTLE_ENDIAN).getLong());

			ChatApp.MessageMenu("hello from B", "Forward");
			Intent forward = shadowOf(chat.app).getNextStartedActivity();
			assertEquals(MessagesActivity.class.getName(), forward.getComponent().getClassName());
			assertEquals("hello from B", forward.getStringExtra(MessagesActivity.ARG_MESSAGE));
			assertEquals(StartType.SHARED_MESSAGE, MessagesActivity.startType);

			ChatApp.MessageMenu("hello from B", "Delete");
			// Delete removes the row at once, so no wait is needed.
			assertFalse(ChatApp.Shown().contains("hello from B"));

			// The forward's new chat has no contact: the user types whom it goes to in its recipient field.
			MessagesActivity forwarded = org.robolectric.Robolectric.buildActivity(MessagesActivity.class, forward).setup().get();
			// With no contact, the recipient filter is shown so a target can be typed.
			assertTrue(forwarded.findViewById(R.id.viewAbbeyContactFilter).isShown());
			((TextView) forwarded.findViewById(R.id.editTextFilterContact)).setText(String.valueOf(ChatApp.B));
			ChatApp.Send(forwarded);
			// The forward reaches B as an ordinary text segment carrying the original text.
			ChatApp.Await("the forward reached B", () -> chat.peer.received.stream().anyMatch(m -> "hello from B".equals(m.Text(0x00))));
		}
	}
}
