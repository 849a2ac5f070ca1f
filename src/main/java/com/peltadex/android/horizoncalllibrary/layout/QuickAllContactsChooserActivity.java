/*
 * Lists the device contacts that belong to the app's user list and sends the pending quick message
 * to the number the user picks. onCreate loads strings and views into static fields, picks the
 * query columns by API level, stores the instance, and calls FilterQuickContacts.
 * FilterQuickContacts reads contact ids from the local database, turns them into an "_id IN (...)"
 * selection over the system contacts, and attaches a ContactsCheckboxAdapter to the list. Tapping
 * a row runs AddNumbers, which reads that contact's phone numbers and either sends at once or
 * shows a popup to choose one. sendTheMessage passes the launch intent's extras and the number to
 * QuickMessageSender, then closes the screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class QuickAllContactsChooserActivity extends HorizonActivity implements
		LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Sentinel contact id for a header row; getItemViewType compares column 0 of each row against
	 * this value and FAVOURITE_HEADER_INDEX.
	 */
	protected static final int CONTACTS_HEADER_INDEX = -888;

	protected static final int FAVOURITE_HEADER_INDEX = -999;

	/**
	 * Set in onCreate to the title bar view; AddNumbers anchors its number-choice popup to it.
	 */
	public static View anchorView;

	/**
	 * Assigned in onCreate before FilterQuickContacts runs, because FilterQuickContacts returns
	 * early through GetInstance when it is null.
	 */
	protected static QuickAllContactsChooserActivity instance;

	protected static Button buttonBack;
	protected static ListView listViewAllQuickContacts;

	protected static ContactsCheckboxAdapter contactsCheckboxAdapter;

	protected static EditText editTextDummy;

	protected static String sortKey;

	/**
	 * Set in onCreate; _ID must stay first because getItemViewType reads column 0, and bindView
	 * looks up DISPLAY_NAME and _ID by name.
	 */
	protected static String[] projection;

	/**
	 * Sorts ascending by display name using the device locale's collation.
	 */
	protected static final String sortOrder = ContactsContract.Data.DISPLAY_NAME
			+ " COLLATE LOCALIZED ASC";

	protected static String Text_Finish;

	protected static String Text_Group_Name;

	protected static String Text_Enter_A_Group_Name;

	protected static String Text_Error;
	protected static String Error_Select_Members;

	private static final String logTag = QuickAllContactsChooserActivity.class
			.getName();

	/**
	 * Starts empty; in the simplified Chinese locale, onCreateLoader rewrites it by putting "%"
	 * after every character except the last, so "abc" becomes "a%b%c".
	 */
	protected static String constraint = "";

	protected static Locale userLocale = Locale.getDefault();

	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;

	protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;

	/**
	 * Stays null because the contact ids are written straight into the selection string, which has
	 * no "?" placeholders.
	 */
	protected static String[] selectionArgs = null;

	{
		activityType = "E";
	}

	/**
	 * The ordinals serve as view type ids: LIST_ITEM is 0 and HEADER_ITEM is 1, so
	 * getViewTypeCount reports 2.
	 */
	public static enum RowType
	{
		LIST_ITEM, HEADER_ITEM
	}

	@Override
	public void onPause()
	{
		// Hides the soft keyboard while the screen is in the background.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onPause();
	}

	protected static QuickAllContactsChooserActivity GetInstance()
	{
		return instance;
	}

	/**
	 * Caches row views: newView creates it and stores it as the row's tag, and bindView reads it
	 * back so it does not look the views up again.
	 */
	public class ViewHolder
	{

		public RowType rowType;
		public RelativeLayout relativeLayoutContact;
		public ImageView imageViewContact;
		public ImageView imageViewUser;
		public CheckBox checkboxSelected;
		public TextView textViewContactDisplayName;
		public TextView textViewContactId;

	}

	/**
	 * Holds a phone type and number read in AddNumbers; that list runs parallel to contactStrings,
	 * which is what the popup shows.
	 */
	class ContactNumber
	{
		private final String type;
		private final String number;

		public ContactNumber(String type, String number)
		{
			this.type = type;
			this.number = number;
		}

		public String GetType()
		{
			return type;
		}

		public String GetNumber()
		{
			return number;
		}
	}

	public class ContactsCheckboxAdapter extends CursorAdapter
	{
		protected Context context;
		protected LayoutInflater layoutInflater;
		protected List<String> selectedContacts = new ArrayList<String>();
		protected Bundle contactChooserExtras;

		public ContactsCheckboxAdapter(Context context, Cursor cursor,
				Bundle contactChooserExtras)
		{
			// Passing false turns off auto-requery, so the list only changes when a new cursor is
			// set.
			super(context, cursor, false);
			this.contactChooserExtras = contactChooserExtras;
			layoutInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getViewTypeCount()
		{
			return RowType.values().length;
		}

		/**
		 * Queries every phone row of the contact, putting the id straight into the selection. A
		 * number is kept only if Session.IsAppUser accepts it, or if the app is SMS-only.
		 */
		protected void AddNumbers(long contactID, final int position)
		{
			Cursor cur = getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactID, null, null);

			final List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();
			final List<String> contactStrings = new ArrayList<String>();

			// A null or empty cursor sends nothing and shows no popup. An empty cursor is closed
			// in the else branch below.
			if (cur != null && cur.getCount() > 0)
			{
				while (cur.moveToNext())
				{
					String type = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

					String number = cur
							.getString(cur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					if (Session.IsAppUser(number) || Session.isSMSOnlyApp)
					{
						contactNumbers.add(new ContactNumber(type, number));
						contactStrings.add(number);
					}
				}

				// Closes the cursor before sending, because sendTheMessage finishes the activity.
				if (cur != null && !cur.isClosed())
				{
					cur.close();
				}

				if (contactStrings.size() > 0)
				{
					// One allowed number sends at once, with no prompt. Two or more open the
					// popup. If no number passes the filter, nothing happens.
					if (contactStrings.size() == 1)
					{
						String phoneNumber = contactStrings.get(0);
						sendTheMessage(phoneNumber);
					}
					else
					{
						// Display popup requesting the user to choose the
						// number to send the message to
						ArrayAdapter<String> numberList = new ArrayAdapter<String>(
								context, android.R.layout.simple_list_item_1,
								contactStrings);

						final ListPopupWindow numberPopup = new ListPopupWindow(
								context);
						numberPopup.setAnchorView(anchorView);
						numberPopup.setAdapter(numberList);
						// get a drawable from a color
						ColorDrawable drawable = new ColorDrawable();
						drawable.setColor(Color.BLACK);
						numberPopup.setBackgroundDrawable(drawable);
						numberPopup
								.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id)
									{
										// This position indexes the popup's list, which was built
										// from contactStrings in the same order, so it always
										// picks the number the user tapped.
										String phoneNumber = contactStrings
												.get(position);
										sendTheMessage(phoneNumber);
										numberPopup.dismiss();
									}
								});
						numberPopup.show();
					}
				}

			}
			else if (cur != null)
			{
				cur.close();
			}
		}

		/**
		 * Sends with the extras this screen was launched with, using MainActivity.instance as the
		 * context, then finishes, so each tap sends at most one message.
		 */
		private void sendTheMessage(String phoneNumber)
		{
			QuickMessageSender quickMessageSender = new QuickMessageSender(
					contactChooserExtras, phoneNumber,
					MainActivity.instance);
			quickMessageSender.send();
			finish();
		}

		@Override
		public int getItemViewType(int position)
		{
			Cursor cursor = getCursor();
			// Moves the shared cursor to the row being asked about before reading column 0, which
			// is _ID in both projections.
			cursor.moveToPosition(position);

			long contactId = cursor.getLong(0);

			if (contactId == CONTACTS_HEADER_INDEX
					|| contactId == FAVOURITE_HEADER_INDEX)
			{
				return RowType.HEADER_ITEM.ordinal();
			}
			else
			{
				return RowType.LIST_ITEM.ordinal();
			}
		}

		/**
		 * Always inflates the contact row layout, marks the holder LIST_ITEM and hides the
		 * checkbox, whatever type getItemViewType returned.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			ViewHolder viewHolder = new ViewHolder();

			View convertView = layoutInflater.inflate(
					R.layout.contacts_checkbox_list_item, parent, false);

			viewHolder.rowType = RowType.LIST_ITEM;
			viewHolder.relativeLayoutContact = (RelativeLayout) convertView
					.findViewById(R.id.linearLayoutContact);
			viewHolder.textViewContactDisplayName = (TextView) convertView
					.findViewById(R.id.textViewContactDisplayName);
			viewHolder.textViewContactId = (TextView) convertView
					.findViewById(R.id.textViewContactId);
			viewHolder.checkboxSelected = (CheckBox) convertView
					.findViewById(R.id.checkboxSelected);
			// Hide the checkbox
			viewHolder.checkboxSelected.setVisibility(View.GONE);

			convertView.setTag(viewHolder);

			return convertView;
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor)
		{
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			// Captured for the click handler; the cursor moves on to other rows after bindView
			// returns.
			final int position = cursor.getPosition();

			int displayNameColumn = cursor
					.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int contactIdColumn = cursor.getColumnIndex(ContactsContract.Data._ID);

			// Get values from cursor
			final String displayName = cursor.getString(displayNameColumn);
			final long contactId = cursor.getLong(contactIdColumn);

			// The header branch finds the header TextView each time, since the holder only caches
			// the contact row's views.
			if (viewHolder.rowType == RowType.HEADER_ITEM)
			{
				TextView textViewHeaderText = (TextView) convertView
						.findViewById(R.id.textViewHeaderText);
				textViewHeaderText.setText(displayName);
			}
			else
			{
				// Set text values
				viewHolder.textViewContactDisplayName.setText(displayName);
				viewHolder.textViewContactId.setText(contactId + "");

				// Add on click listener
				viewHolder.relativeLayoutContact
						.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View view)
							{
								AddNumbers(contactId, position);
							}
						});
			}
		}
	}

	/**
	 * Builds the id list from the local database, queries the system contacts with it, and sets
	 * the result as the list's adapter. Any exception is logged and the list gets no adapter.
	 */
	public void FilterQuickContacts(QuickAllContactsChooserActivity activity,
			String filter)
	{
		Cursor appUsers = null;
		try
		{

			SQLiteDatabase sqlDb = AppDb.getInstance().getWritableDatabase();

			String phoneNumberWhereInRegistered = " _id IN (";

			String Ids = "";

			// If we are not on an SMS only app, the user list will contain all
			// users who are registered to the system
			if (!Session.isSMSOnlyApp)
			{
				// If we are not on an SMS only app
				appUsers = sqlDb.rawQuery("SELECT * FROM Horizon_Users", null);

				int userextColumn = appUsers
						.getColumnIndex("Number");

				while (appUsers.moveToNext())
				{
					// Get the user phone number
					String phoneNumber = appUsers.getString(userextColumn);

					// Get the id associated with this phone number from the
					// system contacts
					long id = Session.GetContactIdFromPhoneNumber(phoneNumber);

					// If the contact id is greater than -1, it indicates that
					// the contact exists in the system, so we should add it to
					// the filterable user list
					if (id > -1)
					{
						// For ids 5 and 9 the string grows to "5, 9, ", is trimmed below to "5,
						// 9", and the selection becomes " _id IN (5, 9)". With no ids it becomes "
						// _id IN ()".
						Ids += id + ", ";
					}
				}

				// Remove the last 2 characters from the list
				if (Ids.endsWith(", "))
				{
					Ids = Ids.substring(0, Ids.length() - 2);
				}

			}
			else
			{
				// Get all stored contacts
				appUsers = sqlDb.rawQuery("SELECT * FROM Contacts", null);

				int userIDColumn = appUsers
						.getColumnIndex("ContactID");

				while (appUsers.moveToNext())
				{
					// Get the contact id
					String idString = appUsers.getString(userIDColumn);
					// A ContactID value that is not numeric throws NumberFormatException, which
					// the outer catch logs.
					long id = Long.valueOf(idString);
					if (id > -1)
					{
						Ids += id + ", ";
					}
				}

				// Remove the last 2 characters from the list
				if (Ids.endsWith(", "))
				{
					Ids = Ids.substring(0, Ids.length() - 2);
				}
			}

			phoneNumberWhereInRegistered += Ids + ")";

			if (GetInstance() == null)
			{
				Session.logMessage(logTag, "Activity was null");
			}
			else
			{
				Cursor cursor = GetInstance().getContentResolver()
						.query(uri, projection, phoneNumberWhereInRegistered,
								selectionArgs, sortOrder);

				// The adapter becomes an inner instance of the passed activity and takes this
				// activity's intent extras, which sendTheMessage later forwards.
				contactsCheckboxAdapter = activity.new ContactsCheckboxAdapter(
						GetInstance(), cursor,
						this.getIntent().getExtras());
				listViewAllQuickContacts.setAdapter(contactsCheckboxAdapter);
			}

		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Exception getting app users", e);
		}
		finally
		{
			// Only the local database cursor is closed here. The contacts cursor belongs to the
			// adapter and is released in onDestroy.
			if (appUsers != null && !appUsers.isClosed())
			{
				appUsers.close();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Text_Finish = getResources().getString(R.string.Text_Finish);
		Text_Group_Name = getResources().getString(R.string.Text_Group_Name);
		Text_Enter_A_Group_Name = getResources().getString(
				R.string.Text_Enter_A_Group_Name);
		Text_Error = getResources().getString(R.string.Error_Error);
		Error_Select_Members = getResources().getString(
				R.string.Error_Select_Members);

		setContentView(R.layout.quick_all_contacts_chooser);

		anchorView = (View) findViewById(R.id.linearLayoutTitleBar);

		// On API level 7 the display name is used as sort key
		if (Build.VERSION.SDK_INT == 7)
		{
			sortKey = ContactsContract.Contacts.DISPLAY_NAME;
			projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME};
		}
		else
		{
			sortKey = ContactsContract.Contacts.SORT_KEY_PRIMARY;
			projection = new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.SORT_KEY_PRIMARY};
		}

		instance = this;
		buttonBack = (Button) findViewById(R.id.buttonBack);
		listViewAllQuickContacts = (ListView) findViewById(R.id.listViewAllQuickContacts);
		// Turns on type-to-filter for the list. editTextDummy is only looked up here.
		listViewAllQuickContacts.setTextFilterEnabled(true);
		listViewAllQuickContacts.requestFocus();
		editTextDummy = (EditText) findViewById(R.id.editTextDummy);

		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// initLoader calls onCreateLoader with id 0 right away, so the Chinese-locale rewrite of
		// constraint happens before FilterQuickContacts receives it.
		getLoaderManager().initLoader(0, null, this);
		FilterQuickContacts(GetInstance(), constraint);

	}

	@Override
	public void onDestroy()
	{
		// changeCursor(null) detaches the adapter's contacts cursor and closes it.
		ListView listView = (ListView) findViewById(R.id.listViewAllQuickContacts);
		if (listView != null && listView.getAdapter() instanceof CursorAdapter)
		{
			((CursorAdapter) listView.getAdapter()).changeCursor(null);
		}
		super.onDestroy();
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		// Because constraint is static, every call rewrites it again: a second call turns "a%b"
		// into "a%%%b".
		if (userLocale.equals(chineseLocale))
		{
			constraint = constraint.replaceAll(".(?!$)", "$0%");
		}

		// A bare Loader never delivers data, so onLoadFinished and onLoaderReset have nothing to
		// handle.
		Loader<Cursor> loader = new Loader<Cursor>(this);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

}
