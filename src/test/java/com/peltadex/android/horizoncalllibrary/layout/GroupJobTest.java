package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.R;
import com.selvonix.tabs.TestContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;

/** J26: group chats between the app (user A) and B on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest
{
	@Test
	public void groupCreatedWithBReachesB() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			ChatApp.PhoneBook.Install();
			TestContacts.Add("Bob", "+447700900002");
			chat.Start();
			chat.main.findViewById(R.id.buttonTabMessages).performClick();
			ChatApp.Idle();
			chat.main.findViewById(R.id.buttonAddGroup).performClick();
			CreateGroupActivity create = chat.Follow(CreateGroupActivity.class);

			create.findViewById(R.id.buttonFindUsers).performClick(); // asks the node which contacts use the app
			ListView contacts = (ListView) create.findViewById(R.id.listViewContacts);
			ChatApp.Await("Bob listed", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
			contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.linearLayoutContact).performClick();
			create.findViewById(R.id.buttonNext).performClick();
			Dialog name = ShadowDialog.getLatestDialog();

			name.findViewById(R.id.buttonConfirm).performClick(); // no name yet
			ChatApp.Idle();
			assertEquals("Please enter a group name", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)).getText().toString());
			assertTrue(name.isShowing());

			((TextView) name.findViewById(R.id.editTextValue)).setText("Friends");
			name.findViewById(R.id.buttonConfirm).performClick();
			// B gets the group-created status: id, name, CG, members with their permissions
			assertEquals("999000001;Friends;CG;447700900001=511,447700900002=127", chat.Got(0x15).Text(0x15));
			assertTrue(create.isFinishing());
		}
	}
}
