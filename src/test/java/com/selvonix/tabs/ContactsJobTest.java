package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.RebuildContactsTask;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.selvonix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab lists the phone's contacts as the app's Contacts table holds them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest extends JobTest
{
	@Before
	public void PhoneBook()
	{
		TestContacts.Install();
		// Added out of alphabetical order; the tab is expected to sort them under one header per
		// first letter.
		TestContacts.Add("Bob Stone", "+8613900000002");
		TestContacts.Add("Alice Wu", "+8613900000001");
		TestContacts.Add("Carl Ode", "+8613900000003");
	}

	@Test
	public void ContactsTabListsSearchesAndOpensAContact()
	{
		IshuoMainActivity main = App.Start();
		new RebuildContactsTask().Execute();
		// Settle lets the rebuild finish and post its result before the tab is read.
		App.Settle();

		App.Tap(main, R.id.buttonTabContacts);
		App.Settle();
		ListView list = (ListView) main.findViewById(R.id.listViewContacts);
		assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutNoContacts).getVisibility());
		assertEquals("[A, Alice Wu, B, Bob Stone, C, Carl Ode]", Rows(list));

		// Typing "bo" leaves one name, and its letter header comes with it.
		App.Tap(main, R.id.toggleButtonSearch);
		((EditText) main.findViewById(R.id.editTextFilter)).setText("bo");
		App.Settle();
		assertEquals("[B, Bob Stone]", Rows(list));

		// Position 1 is the name row, since position 0 is its B header.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.linearLayoutContact).performClick();
		ViewContactActivity contact = App.Follow(ViewContactActivity.class);
		assertEquals("Bob Stone", ((TextView) contact.findViewById(R.id.textViewContactName)).getText().toString());
		assertEquals("+8613900000002", ((TextView) contact.findViewById(R.id.textViewContactNumber)).getText().toString());
	}

	/**
	 * Builds each row afresh with a null convertView; a row without textViewContactDisplayName is
	 * read as a header through textViewHeaderText.
	 */
	static String Rows(ListView list)
	{
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View view = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) view.findViewById(R.id.textViewContactDisplayName);
			rows.add((name != null ? name : (TextView) view.findViewById(R.id.textViewHeaderText)).getText().toString());
		}
		return rows.toString();
	}

	@Test
	public void NoContactsPanelUntilTheListIsBuiltAndFriendAndFavouriteFiltersExcludeEachOther()
	{
		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonTabContacts);
		App.Settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutNoContacts).getVisibility());
		// Before any rebuild, the tab shows the no-contacts panel and sets no adapter.
		assertEquals(null, ((ListView) main.findViewById(R.id.listViewContacts)).getAdapter());

		// Only this number is marked as an app user, so the friend filter keeps just its row.
		Session.AddNumberToAppUsers("+8613900000002");
		new RebuildContactsTask().Execute();
		App.Settle();
		App.Tap(main, R.id.buttonTabContacts);
		App.Settle();
		ListView list = (ListView) main.findViewById(R.id.listViewContacts);
		App.Tap(main, R.id.toggleButtonAppFriend);
		assertEquals("[B, Bob Stone]", Rows(list));
		App.Tap(main, R.id.toggleButtonFavourite);
		assertEquals(false, ((android.widget.ToggleButton) main.findViewById(R.id.toggleButtonAppFriend)).isChecked());
		assertEquals("[A, Alice Wu, B, Bob Stone, C, Carl Ode]", Rows(list));
	}

	@Test
	public void LongPressDeletesAContactFromThePhoneAndTheList() throws Exception
	{
		server = App.Server();
		IshuoMainActivity main = App.StartOnline(server);
		new RebuildContactsTask().Execute();
		App.Settle();
		App.Tap(main, R.id.buttonTabContacts);
		App.Settle();
		ListView list = (ListView) main.findViewById(R.id.listViewContacts);
		// Index 3 is the name row under the B header.
		list.getAdapter().getView(3, null, list).findViewById(R.id.linearLayoutContact).performLongClick();
		App.TapDialog(R.id.buttonConfirm);
		App.Settle();
		// With its only name gone, the B header goes too, leaving four rows.
		assertEquals("[A, Alice Wu, C, Carl Ode]", Rows(list));
		android.database.Cursor left = main.getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI,
				new String[] { "display_name" }, null, null, null);
		// The entry is also removed from the phone's contacts provider, taking it from three
		// entries to two.
		assertEquals(2, left.getCount());
		left.close();
	}
}
