package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selvonix.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: texts between the app (user A) and user B through the stand-in node; SMS through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest
{
	@Test
	public void textFromBOpensTheChatAndTheReplyReachesBAndComesBackDelivered() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			MessagesActivity messages = chat.OpenChat();
			assertEquals(Arrays.asList("hello from B"), ChatApp.Shown());

			((TextView) messages.findViewById(R.id.editTextMessage)).setText("hi B");
			ChatApp.Send(messages);
			assertEquals("hi B", chat.Got(0x00).Text(0x00));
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
			assertEquals(Arrays.asList("hello from B"), ChatApp.Shown());

			messages.findViewById(R.id.buttonOptionSMS).performClick();
			((TextView) messages.findViewById(R.id.editTextMessage)).setText("by sms");
			ChatApp.Send(messages);
			assertEquals("by sms", chat.Got(0x02).Text(0x02));
			ChatApp.Await("SMS sent on screen", () -> ChatApp.Shown().contains("by sms | Sent"));
			assertEquals("3 2 0 0", ChatApp.Row("by sms")); // outgoing SMS, sent
			assertTrue(chat.peer.received.stream().noneMatch(m -> m.segments.containsKey(0x00))); // the empty send went nowhere
		}
	}
}
