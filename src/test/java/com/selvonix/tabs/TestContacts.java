/*
 * Gives Robolectric a contacts provider at the ContactsContract authority, backed by an in-memory
 * SQLite database that onCreate builds. Inserts, updates and deletes go to the contacts table for
 * the bare contacts path and to the data table for every other path. Queries turn phone lookups,
 * data views and plain contact lists into SQL over those two tables. Install must run before
 * anything resolves contacts. Add goes through the content resolver, so it takes the same insert
 * path as any other insert.
 */
package com.selvonix.tabs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The test's phone book: a contacts provider over an in-memory table of contacts and one of their
 * phone numbers and e-mail addresses, answering the few columns the app reads. Tests fill it with
 * ContentResolver inserts on Contacts.CONTENT_URI and Data.CONTENT_URI.
 */
public class TestContacts extends ContentProvider
{
	private SQLiteDatabase db;

	public static void Install()
	{
		Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		// A null path opens an in-memory database, so each provider instance starts with empty
		// tables.
		db = SQLiteDatabase.create(null);
		// has_phone_number starts at 0 and in_visible_group at 1. insert raises has_phone_number
		// once a data row names the contact.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT, has_phone_number INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
		return true;
	}

	private static String Table(Uri uri)
	{
		// For example, "contacts" picks the contacts table, while "contacts/5" (two segments) or
		// "data" picks the data table.
		return uri.getPathSegments().get(0).equals("contacts") && uri.getPathSegments().size() == 1 ? "contacts" : "data";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		String path = uri.getPath();
		// A single-contact path such as /contacts/5 gives a null cursor rather than a row.
		if (path.startsWith("/contacts") && uri.getPathSegments().size() > 1)
			return null;
		String from = "contacts";
		if (path.startsWith("/phone_lookup/"))
		{
			// Numbers match as phones match them: by their digits, one ending with the other.
			String digits = uri.getLastPathSegment().replaceAll("\\D", "");
			// Example: a lookup of "+86 139-0000-0001" gives the digits 8613900000001, and a
			// stored "139 0000 0001" matches because those digits end with 13900000001. The "? <>
			// ''" test keeps a lookup with no digits from matching every row.
			return db.rawQuery("SELECT contacts._id, display_name FROM data JOIN contacts ON contacts._id = contact_id WHERE mimetype = ? AND ? <> ''"
					+ " AND (? LIKE '%' || REPLACE(REPLACE(REPLACE(data1, '+', ''), ' ', ''), '-', '') OR REPLACE(REPLACE(REPLACE(data1, '+', ''), ' ', ''), '-', '') LIKE '%' || ?)",
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, digits, digits, digits });
		}
		if (path.startsWith("/data"))
		{
			// Any /data path that does not end in /emails is read as phones. The subquery joins
			// each data row to its contact's display_name, so a projection can name both.
			String kind = path.endsWith("/emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			from = "(SELECT data._id, contact_id, data1, display_name FROM data JOIN contacts ON contacts._id = contact_id WHERE mimetype = '" + kind + "')";
		}
		// Any other path, /contacts included, reads the contacts table. Selection, arguments and
		// sort order pass straight to SQLite.
		return db.query(from, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = db.insert(Table(uri), null, values);
		// Any inserted row that carries contact_id marks that contact as having a phone number,
		// whatever its mimetype.
		if (values.containsKey("contact_id"))
			db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { values.get("contact_id") });
		// The returned URI ends in the new row id, which Add parses back as the contact id.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return db.delete(Table(uri), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return db.update(Table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/** Adds a contact with one number; returns its id. */
	public static long Add(String name, String number)
	{
		android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// The contact's id is taken from the last segment of the URI that insert returns.
		long id = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.Data.CONTACT_ID, id);
		phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
		return id;
	}
}
