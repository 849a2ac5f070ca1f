/*
 * Stores incoming texts the way an arriving message is stored, then drives the messages tab
 * through grouping by number, opening a chat, marking all read, deleting a chat, the empty panel
 * and the search filter. Received dates each message by its id so that the newest chat sorts
 * first.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.selvonix.R;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversations tab lists chats, opens one, marks all read and deletes a chat. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsJobTest extends JobTest
{
	/** A text received from number, stored as the app stores an arriving message; a higher id came later. */
	static void Received(String number, String text, long id)
	{
		// The time is now plus id minus 60 seconds, so id 1 is 59 seconds ago and id 3 is 57
		// seconds ago, which keeps later ids newer.
		java.util.Calendar at = GregorianCalendar.getInstance();
		at.add(java.util.Calendar.SECOND, (int) id - 60);
		String now = Convert.GetGMTString(at);
		Session.WriteMessageToDb(new DbMessage(number, 0, text, DataMessageSegmentType.Text.getProtocolValue(), now, 255, true, "", "", id, 0, false));
		// Updating the chat's latest date keeps the list order in step with the stored messages.
		Session.UpdateChatLatestMessageDate(Session.GetConversationId(number), now);
	}

	@Test
	public void ConversationsTabListsOpensMarksReadAndDeletes()
	{
		IshuoMainActivity main = App.Start();
		Received("8613900000001", "hello", 1);
		Received("8613900000001", "again", 2);
		Received("8613900000002", "hi there", 3);

		App.Tap(main, R.id.buttonTabMessages);
		App.Settle();
		ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
		// Three messages from two numbers give two groups and three unread.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(3, Session.GetUnreadMessageCount());
		// Tapped again while showing, the tab keeps its rows.
		App.Tap(main, R.id.buttonTabMessages);
		App.Settle();
		list = (ExpandableListView) main.findViewById(android.R.id.list);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		// Group 0 is the newest chat, so its last message is the one with id 3.
		View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		String last = ((TextView) row.findViewById(R.id.textViewLastMessage)).getText().toString();
		row.performClick();
		Intent chat = App.Next();
		assertEquals("com.peltadex.android.horizoncalllibrary.layout.MessagesActivity", chat.getComponent().getClassName());

		App.Tap(main, R.id.buttonMarkAsRead);
		assertEquals(0, Session.GetUnreadMessageCount());

		// Child 0 of the first group carries its delete button; deleting that chat leaves the
		// other number's chat, whose last message is the one with id 2.
		View options = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		options.findViewById(R.id.buttonDelete).performClick();
		App.Settle();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("hi there", last);
		assertEquals("again",
				((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.textViewLastMessage)).getText().toString());
	}

	@Test
	public void NoChatsPanelThenSearchAfterTheTabIsTappedAgain()
	{
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonTabMessages);
		// With no chats stored, the panel shows right after the first tap.
		assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutNoConversations).getVisibility());

		Received("8613900000001", "hello", 1);
		App.Tap(main, R.id.buttonTabMessages);
		App.Tap(main, R.id.buttonTabMessages);
		App.Tap(main, R.id.toggleButtonSearch);
		android.widget.EditText search = (android.widget.EditText) main.findViewById(R.id.editTextFilter);
		ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
		search.setText("hel");
		// "hel" matches the one chat's text, and "zebra" matches none.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		search.setText("zebra");
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		// The notice comes when the list is read again, e.g. on coming back to the app.
		App.controller.pause().stop().restart().start().resume();
		App.Idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoSearchResults).getVisibility());
		// Once the list is read again, the empty-chats panel is hidden and the no-results notice
		// shows instead.
		assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutNoConversations).getVisibility());
	}

}
