/*
 * Sends a quick message and a quick picture to a recent contact from the conversations tab's
 * floating menu. It also checks that blank text, an instant voice recording and a cancelled
 * capture send nothing. Each test makes B a recent chat with a text from B. Quick then taps a menu
 * button, Chooser opens the QuickContactChooserActivity the app started, and PickB taps B in its
 * recents row. What reaches B is read from chat.Got or chat.peer.received.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvonix.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Quick message and quick picture to a recent contact from the conversations tab's floating menu. */
@RunWith(RobolectricTestRunner.class)
public class QuickMessageJobTest
{
	/** The app with B as a recent chat, on the conversations tab; taps the floating menu button with this tag. */
	static void Quick(ChatApp chat, String tag) throws Exception
	{
		chat.main.findViewById(R.id.buttonTabMessages).performClick();
		ChatApp.Idle();
		chat.main.findViewById(R.id.linearLayoutQuickFloatingMenu).findViewWithTag(tag).performClick();
		ChatApp.Idle();
	}

	/** The chooser the app starts (from another thread for a quick message); taps recent contact B in it. */
	static QuickContactChooserActivity Chooser(ChatApp chat)
	{
		Intent[] started = new Intent[1];
		// A quick message's chooser is started from another thread, so the test waits for the
		// Intent instead of reading it once.
		ChatApp.Await("chooser started", () -> (started[0] = shadowOf(chat.app).getNextStartedActivity()) != null);
		assertEquals(QuickContactChooserActivity.class.getName(), started[0].getComponent().getClassName());
		QuickContactChooserActivity chooser = Robolectric.buildActivity(QuickContactChooserActivity.class, started[0]).setup().get();
		ChatApp.Idle();
		return chooser;
	}

	static void PickB(QuickContactChooserActivity chooser)
	{
		ViewGroup recents = (ViewGroup) chooser.findViewById(R.id.linearLayoutRecentContacts);
		// B is taken as the last child of the recents row.
		recents.getChildAt(recents.getChildCount() - 1).performClick();
		ChatApp.Idle();
	}

	@Test
	public void quickMessageAndQuickPictureReachARecentContact() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			chat.InstallPickers();
			chat.Start();
			// A text from B makes B a recent chat, which the chooser then lists.
			chat.peer.Send(ChatApp.A, System.nanoTime(), 0x00, "hello from B");
			ChatApp.Await("B is a recent chat", () -> ChatApp.Row("hello from B") != null);

			Quick(chat, "quickMessage");
			QuickMessageActivity quick = chat.Follow(QuickMessageActivity.class);
			((TextView) quick.findViewById(R.id.editTextQuickMessage)).setText("quick hi");
			quick.findViewById(R.id.buttonSendQuickMessage).performClick();
			PickB(Chooser(chat));
			assertEquals("quick hi", chat.Got(0x00).Text(0x00));

			Quick(chat, "quickCamera");
			QuickContactChooserActivity chooser = Chooser(chat);
			// Answer replies to the chooser's camera request by writing a JPEG to the file named
			// by its EXTRA_OUTPUT Uri, before B is picked.
			ChatApp.Answer(chooser, camera -> {
				ChatApp.WriteFile(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), ChatApp.Jpeg());
				return null;
			});
			PickB(chooser);
			// The picture reaches B as segment 0x03; its first byte is 0xFF, the first byte of any
			// JPEG.
			assertEquals((byte) 0xFF, chat.Got(0x03).segments.get(0x03)[0]);
		}
	}

	@Test
	public void blankTextAnEmptyRecordingAndACancelledCaptureSendNothing() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			chat.InstallPickers();
			chat.Start();
			chat.peer.Send(ChatApp.A, System.nanoTime(), 0x00, "hello from B");
			ChatApp.Await("B is a recent chat", () -> ChatApp.Row("hello from B") != null);

			Quick(chat, "quickMessage");
			QuickMessageActivity quick = chat.Follow(QuickMessageActivity.class);
			((TextView) quick.findViewById(R.id.editTextQuickMessage)).setText("  ");
			quick.findViewById(R.id.buttonSendQuickMessage).performClick();
			// Two spaces count as blank: the screen stays open and no chooser is started.
			assertFalse(quick.isFinishing());
			assertNull(shadowOf(chat.app).getNextStartedActivity());

			Quick(chat, "quickVoicemail");
			ShadowChoreographer.setPaused(true); // the send button fades over and over while recording: frames wait for the clock
			ActivityController<QuickVoicemailActivity> recording = chat.Following(QuickVoicemailActivity.class);
			QuickVoicemailActivity recorder = recording.get();
			recorder.findViewById(R.id.buttonSendVoicemail).performClick(); // at once: nothing recorded
			// Send, tapped before anything was recorded, finishes the screen and starts nothing.
			assertTrue(recorder.isFinishing());
			assertNull(shadowOf(chat.app).getNextStartedActivity());
			// closed, the screen's recording time stops
			recording.pause().stop().destroy();
			ChatApp.Idle();
			TextView time = (TextView) recorder.findViewById(R.id.textViewRecordingTime);
			String shown = time.getText().toString();
			// At 2.1 seconds the recording clock would have passed two seconds, so an unchanged
			// text shows the clock stopped with the screen.
			Thread.sleep(2100);
			ChatApp.Idle();
			assertEquals(shown, time.getText().toString());
			ShadowChoreographer.setPaused(false);

			Quick(chat, "quickCamera");
			QuickContactChooserActivity chooser = Chooser(chat);
			// The camera request the chooser started is answered as cancelled, with no data.
			shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
			PickB(chooser);
			// Half a second gives any send time to reach the peer, before checking that no segment
			// 0x00, 0x03 or 0x01 arrived.
			Thread.sleep(500);
			ChatApp.Idle();
			assertTrue(chat.peer.received.stream().noneMatch(m -> m.segments.containsKey(0x00) || m.segments.containsKey(0x03) || m.segments.containsKey(0x01)));
		}
	}
}
