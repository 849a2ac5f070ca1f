/*
 * The phones pass collects the contact ids that own at least one app-user number, the contacts
 * pass collects name and sort name for each contact with a phone number, and only then is the
 * table reset and refilled. The availability flag, contactsChanged and the id cache are updated
 * only after every row was added; on an exception the task returns false and both cursors are
 * closed in finally.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds the app's Contacts table from the phone's contacts provider: one row per contact with
 * its display name, sort name and whether any of its numbers belongs to an app user.
 */
public class RebuildContactsTask extends AbstractAsyncTask<Void, Void, Boolean>
{
	private static final String logTag = RebuildContactsTask.class.getName();

	@Override
	protected Boolean doInBackground(Void... params)
	{
		Cursor contacts = null;
		Cursor phones = null;
		try
		{
			ContentResolver resolver = Session.getContext().getContentResolver();

			// Contacts that have at least one app-user number.
			Set<Long> appUserContacts = new HashSet<Long>();
			phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null);
			while (phones != null && phones.moveToNext())
			{
				long contactId = phones.getLong(0);
				// Once a contact is known to be an app user, its remaining numbers are not passed
				// to IsAppUser.
				if (!appUserContacts.contains(contactId) && Session.IsAppUser(phones.getString(1)))
				{
					appUserContacts.add(contactId);
				}
			}

			Map<Long, String[]> rows = new HashMap<Long, String[]>();
			contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.SORT_KEY_PRIMARY },
					ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[] { "1" }, null);
			while (contacts != null && contacts.moveToNext())
			{
				String displayName = contacts.getString(1);
				// Contacts without a display name are left out of the table.
				if (Strings.isNullOrEmpty(displayName))
				{
					continue;
				}
				String sortName = contacts.getString(2);
				// The sort name falls back to the display name, e.g. a contact "Ann" with a null
				// sort key stores "Ann" in both columns.
				rows.put(contacts.getLong(0), new String[] { displayName, Strings.isNullOrEmpty(sortName) ? displayName : sortName });
			}

			// The reset comes after both queries, so a failure while reading the provider leaves
			// the old table in place.
			AppDb.ResetContactTable();
			for (Map.Entry<Long, String[]> row : rows.entrySet())
			{
				Session.AddContact(row.getKey(), row.getValue()[0], row.getValue()[1], appUserContacts.contains(row.getKey()));
			}
			Preferences.setBoolean(Preference.IsContactDbAvailable, true);
			Session.contactsChanged = false;
			Session.ClearContactIdCache();
			return true;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Could not rebuild the contacts table", ex);
			return false;
		}
		finally
		{
			if (phones != null && !phones.isClosed())
			{
				phones.close();
			}
			if (contacts != null && !contacts.isClosed())
			{
				contacts.close();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// The list is refreshed whatever the result.
		ContactsFragment.RefreshContacts();
	}
}
