/*
 * Tests the guards that block or limit a send. A missing country code or missing credit opens a
 * dialog in place of the send. A recall segment from B removes the message it names. The credit
 * transfer option is shown only under the ",0x0C" setup, and only whole positive amounts go
 * through. DialogTitle reads the newest dialog, so each call comes right after the action that
 * opens it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.selvonix.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules the chat jobs rest on: credit, country code, recall from the other side, credit transfer entry. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest
{
	static void Type(MessagesActivity chat, String text)
	{
		((TextView) chat.findViewById(R.id.editTextMessage)).setText(text);
	}

	static String DialogTitle()
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewTitle)).getText().toString();
	}

	@Test
	public void withoutACountryCodeOrCreditNothingIsSent() throws Exception
	{
		try (ChatApp chat = new ChatApp("", 0))
		{
			MessagesActivity messages = chat.OpenChat();
			Preferences.setInt(Preference.CountryCode, 0);
			Type(messages, "no country");
			ChatApp.Send(messages);
			// With the country code at 0, the send stops at the country-code dialog.
			assertEquals("Country code", DialogTitle());

			Preferences.setInt(Preference.CountryCode, 44);
			Type(messages, "no credit");
			ChatApp.Send(messages);
			// With the country code restored, the same send now stops at the credit dialog.
			assertEquals("Out of credit", DialogTitle());

			// Neither blocked send added a row or sent a text segment, so only B's first message
			// remains.
			assertEquals(Arrays.asList("hello from B"), ChatApp.Shown());
			assertTrue(chat.peer.received.stream().noneMatch(m -> m.segments.containsKey(0x00)));
		}
	}

	@Test
	public void aRecallFromBRemovesItsMessage() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			chat.OpenChat();
			// B's text carries message id 777 so that the recall can name it.
			chat.peer.Send(ChatApp.A, 777, 0x00, "oops");
			ChatApp.Await("oops shown", () -> ChatApp.Shown().contains("oops"));
			// The recall under key 0x18 carries the target id as an 8-byte little-endian long. Its
			// own id comes from nanoTime, so it never equals 777.
			chat.peer.Send(ChatApp.A, System.nanoTime(), 0x18, java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(777).array());
			ChatApp.Await("oops gone", () -> ChatApp.Row("oops") == null);
			assertEquals(Arrays.asList("hello from B"), ChatApp.Shown());
		}
	}

	@Test
	public void creditTransferIsOfferedOnlyWithItsPermission() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			MessagesActivity messages = chat.OpenChat();
			assertEquals(View.GONE, messages.findViewById(R.id.linearLayoutOptionTransfer).getVisibility());
		}
	}

	@Test
	public void creditTransferTakesOnlyAWholePositiveAmount() throws Exception
	{
		try (ChatApp chat = new ChatApp(",0x0C"))
		{
			MessagesActivity messages = chat.OpenChat();
			assertEquals(View.VISIBLE, messages.findViewById(R.id.linearLayoutOptionTransfer).getVisibility());
			messages.findViewById(R.id.linearLayoutOptionTransfer).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Zero, a negative and a fraction are each rejected: the dialog stays open after
			// confirm.
			for (String amount : new String[] { "0", "-2", "1.5" })
			{
				((TextView) dialog.findViewById(R.id.editTextValue)).setText(amount);
				dialog.findViewById(R.id.buttonConfirm).performClick();
				assertTrue(amount, dialog.isShowing());
			}
			// The rejected amounts left no row and sent B no 0x0C segment.
			assertNull(ChatApp.Row("0"));
			assertTrue(chat.peer.received.stream().noneMatch(m -> m.segments.containsKey(0x0C)));
		}
	}
}
