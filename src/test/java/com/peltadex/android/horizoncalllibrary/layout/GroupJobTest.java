package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.R;
import java.util.Arrays;
import com.selvonix.tabs.TestContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;

import standin.Peer;

/** Group chats between the app (user A), B and C on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest
{
	/** From the conversations tab: Bob ticked, Next, the name dialog; returns it unconfirmed. */
	static Dialog NewGroupWithBob(ChatApp chat)
	{
		chat.main.findViewById(R.id.buttonTabMessages).performClick();
		ChatApp.Idle();
		chat.main.findViewById(R.id.buttonAddGroup).performClick();
		CreateGroupActivity create = chat.Follow(CreateGroupActivity.class);
		create.findViewById(R.id.buttonFindUsers).performClick(); // asks the node which contacts use the app
		ListView contacts = (ListView) create.findViewById(R.id.listViewContacts);
		ChatApp.Await("Bob listed", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.linearLayoutContact).performClick();
		create.findViewById(R.id.buttonNext).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static ChatApp Start() throws Exception
	{
		ChatApp chat = new ChatApp();
		ChatApp.PhoneBook.Install();
		TestContacts.Add("Bob", "+447700900002");
		chat.Start();
		return chat;
	}

	@Test
	public void groupCreatedWithBReachesB() throws Exception
	{
		try (ChatApp chat = Start())
		{
			Dialog name = NewGroupWithBob(chat);
			name.findViewById(R.id.buttonConfirm).performClick(); // no name yet
			ChatApp.Idle();
			assertEquals("Please enter a group name", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString());
			assertTrue(name.isShowing());

			((TextView) name.findViewById(R.id.editTextValue)).setText("Friends");
			name.findViewById(R.id.buttonConfirm).performClick();
			// B gets the group-created status: id, name, CG, members with their permissions
			assertEquals("999000001;Friends;CG;447700900001=511,447700900002=127", chat.Got(0x15).Text(0x15));
			assertTrue(CreateGroupActivity.instance.isFinishing());
		}
	}

	@Test
	public void memberAddedToTheGroupHearsOfItAndLeavingTellsTheOthers() throws Exception
	{
		try (ChatApp chat = Start(); Peer c = new Peer(chat.server, 447700900003L))
		{
			Dialog name = NewGroupWithBob(chat);
			((TextView) name.findViewById(R.id.editTextValue)).setText("Friends");
			name.findViewById(R.id.buttonConfirm).performClick();
			chat.Got(0x15);
			chat.BackToMain();
			ExpandableListView conversations = (ExpandableListView) chat.main.findViewById(android.R.id.list);
			ChatApp.Await("group listed", () -> conversations.getExpandableListAdapter() != null && conversations.getExpandableListAdapter().getGroupCount() == 1);
			conversations.getExpandableListAdapter().getGroupView(0, false, null, conversations).performClick();
			MessagesActivity group = chat.Follow(MessagesActivity.class);

			group.findViewById(R.id.buttonInviteToGroup).performClick();
			Dialog invite = ShadowDialog.getLatestDialog();
			invite.findViewById(R.id.buttonConfirm).performClick(); // no number yet: the dialog stays
			assertTrue(invite.isShowing());
			((TextView) invite.findViewById(R.id.editTextFilterContact)).setText("00447700900003");
			invite.findViewById(R.id.buttonConfirm).performClick();
			// C gets the member-added status
			assertEquals("999000001;Friends;AM;447700900001=511,447700900003=127,447700900002=127", chat.Got(c, 0x15).Text(0x15));
			assertEquals(Arrays.asList(ChatApp.A, ChatApp.B, 447700900003L), chat.peer.GroupMembers(999000001));

			group.findViewById(R.id.buttonLeaveGroup).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
			ChatApp.Await("left", () -> !chat.peer.GroupMembers(999000001).contains(ChatApp.A));
			assertEquals(Arrays.asList(ChatApp.B, 447700900003L), chat.peer.GroupMembers(999000001));
		}
	}

	/** "Is_New" of the invite rows (Type GroupManagement) stored in A's chat with B, oldest first. */
	static String Invites()
	{
		try (android.database.Cursor c = com.peltadex.android.horizoncalllibrary.database.AppDb.getInstance().getReadableDatabase()
				.rawQuery("SELECT Is_New FROM Messages WHERE Type = ? AND Direction = 0 ORDER BY _id", new String[] { "14" }))
		{
			StringBuilder rows = new StringBuilder();
			while (c.moveToNext())
				rows.append(c.getInt(0));
			return rows.toString();
		}
	}

	/** Row i of the chat as drawn now. */
	static View Row(int i)
	{
		ListView list = MessagesActivity.listViewMessages;
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void invitesFromBOfferAcceptAndRejectUntilAnswered() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			chat.OpenChat();
			// B invites A twice: a group-management segment each (type byte, member count 0)
			for (int i = 0; i < 2; i++)
				chat.peer.Send(ChatApp.A, System.nanoTime(), 0x0e, new byte[] { 1, 0, 0, 0, 0 });
			ChatApp.Await("invites shown", () -> MessagesActivity.listViewMessages.getAdapter().getCount() == 3);
			assertEquals("11", Invites());
			// B's text offers no answer; each invite offers Accept/Reject
			for (int i = 0; i < 3; i++)
				assertEquals(i == 0 ? View.GONE : View.VISIBLE, Row(i).findViewById(R.id.linearLayoutButtons).getVisibility());

			Row(1).findViewById(R.id.buttonAcceptInvite).performClick();
			assertEquals("01", Invites());
			Row(2).findViewById(R.id.buttonRejectInvite).performClick();
			assertEquals("00", Invites());
			// drawn again, both show the reply sent instead of the buttons
			for (int i = 1; i < 3; i++)
			{
				assertEquals(View.GONE, Row(i).findViewById(R.id.linearLayoutButtons).getVisibility());
				assertEquals(View.VISIBLE, Row(i).findViewById(R.id.textViewReplySent).getVisibility());
			}
		}
	}

	/** Also when Bob was ticked on the screen left with Back: the screen opened again has no pick. */
	@Test
	public void nextWithoutAMemberIsRefused() throws Exception
	{
		try (ChatApp chat = Start())
		{
			NewGroupWithBob(chat).findViewById(R.id.buttonCancel).performClick();
			CreateGroupActivity.instance.findViewById(R.id.buttonBack).performClick();
			chat.main.findViewById(R.id.buttonAddGroup).performClick();
			CreateGroupActivity create = chat.Follow(CreateGroupActivity.class);
			create.findViewById(R.id.buttonNext).performClick();
			ChatApp.Idle();
			assertEquals(create.getString(R.string.Error_Select_Members), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString());
			assertTrue(chat.peer.GroupMembers(999000001).isEmpty());
		}
	}
}
