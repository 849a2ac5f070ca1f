/*
 * Drives the chat screen end to end under Robolectric, with a ChatApp closed by try-with-resources
 * around each test. Each test opens the chat with user B, then checks two things: what B received,
 * and which rows the screen shows. The first test follows a typed reply from the send button to
 * its Delivered status. The second test checks that an empty send leaves no trace. It then sends
 * through the SMS option, and finally reaches a phone-book contact by way of the contact screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selvonix.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts between the app (user A) and user B through the stand-in node; SMS through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest
{
	@Test
	public void textFromBOpensTheChatAndTheReplyReachesBAndComesBackDelivered() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			MessagesActivity messages = chat.OpenChat();
			// The chat must already show B's earlier text when it opens, before anything is sent.
			assertEquals(Arrays.asList("hello from B"), ChatApp.Shown());

			((TextView) messages.findViewById(R.id.editTextMessage)).setText("hi B");
			ChatApp.Send(messages);
			// The reply must reach B unchanged, as the text of its 0x00 segment.
			assertEquals("hi B", chat.Got(0x00).Text(0x00));
			// The Delivered status comes back later, so the test polls the shown rows instead of
			// asserting at once.
			ChatApp.Await("delivered on screen", () -> ChatApp.Shown().contains("hi B | Delivered"));
			assertEquals("1 0 0 1", ChatApp.Row("hi B")); // outgoing text, sent, one ack
		}
	}

	@Test
	public void smsGoesThroughTheGatewayAndAnEmptyTextIsNotSent() throws Exception
	{
		try (ChatApp chat = new ChatApp(",0x02"))
		{
			MessagesActivity messages = chat.OpenChat();
			ChatApp.Send(messages);
			// Sending with an empty field adds no row, so only B's message is still listed.
			assertEquals(Arrays.asList("hello from B"), ChatApp.Shown());

			messages.findViewById(R.id.buttonOptionSMS).performClick();
			((TextView) messages.findViewById(R.id.editTextMessage)).setText("by sms");
			ChatApp.Send(messages);
			assertEquals("by sms", chat.Got(0x02).Text(0x02));
			ChatApp.Await("SMS sent on screen", () -> ChatApp.Shown().contains("by sms | Sent"));
			assertEquals("3 2 0 0", ChatApp.Row("by sms")); // outgoing SMS, sent
			assertTrue(chat.peer.received.stream().noneMatch(m -> m.segments.containsKey(0x00))); // the empty send went nowhere

			// A phone-book contact with no account: the operator's gateway takes the SMS.
			ChatApp.PhoneBook.Install();
			long dan = com.selvonix.tabs.TestContacts.Add("Dan", "+447700900099");
			ViewContactActivity contact = org.robolectric.Robolectric.buildActivity(ViewContactActivity.class, new android.content.Intent(chat.app, ViewContactActivity.class)
					.putExtra("ARG_CONTACT_ID", String.valueOf(dan)).putExtra("ARG_CONTACT_NAME", "Dan")).setup().get();
			contact.findViewById(R.id.buttonMessage).performClick();
			MessagesActivity toDan = chat.Follow(MessagesActivity.class);
			toDan.findViewById(R.id.buttonOptionSMS).performClick();
			((TextView) toDan.findViewById(R.id.editTextMessage)).setText("sms to Dan");
			ChatApp.Send(toDan);
			ChatApp.Await("SMS to Dan sent", () -> "3 2 0 0".equals(ChatApp.Row("sms to Dan")));
			// The gateway holds the SMS under the contact's number written as digits without the
			// plus sign.
			assertEquals(Arrays.asList("sms to Dan"), chat.server.GatewaySms(447700900099L));
		}
	}
}
