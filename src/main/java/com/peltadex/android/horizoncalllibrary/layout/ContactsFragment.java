/*
 * Shows contacts as a searchable list with a header row per initial letter and a tappable letter
 * index down the side. Every rebuild runs FilterContacts, which queries the app's own SQLite
 * Contacts table by the search text and the app-friend toggle and installs a fresh
 * ContactsAdapter; typing reaches it through a debounced main-looper Handler, and the system
 * CursorLoader's completion is another trigger. Views live in static fields shared by the static
 * methods, so those methods depend on onCreateView having run. cacheAppUsersList separately works
 * out which device contacts have a phone number in the session's app-user list.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BitmapLoaderHorizonUserTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogDeleteContact;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Tag passed to Session.logMessage by the fragment's static methods; the adapter has its own
	 * tag.
	 */
	private static final String logTag = ContactsFragment.class.getName();

	/**
	 * IDs of device contacts found to be app users, replaced as a whole list by each completed
	 * cacheAppUsersList run.
	 */
	private static List<String> appUsers = new ArrayList<String>();

	protected static EditText editTextFilter;

	protected static ListView listViewContacts;

	protected static LinearLayout linearLayoutFilter;

	protected static Button buttonClearSearch;

	protected static Button buttonCancelSearch;

	/**
	 * Last search text; the Handler refreshes it from editTextFilter before every debounced filter
	 * run, and the toggle listeners reuse it.
	 */
	protected static String constraint = "";

	protected static ToggleButton toggleButtonFavourite;

	protected static ToggleButton toggleButtonAppFriend;

	protected static ToggleButton toggleButtonSearch;

	protected static LinearLayout linearLayoutSideIndex;

	protected static LinearLayout linearLayoutDefaultSideIndex;

	/**
	 * When true, the next text change is consumed without filtering and the flag drops to false,
	 * so the setText calls made while the view is set up or paused do not start a filter.
	 */
	protected static boolean isLoadingSearchBar = true;

	protected static RelativeLayout relativeLayoutNoContacts;

	/**
	 * Set true by typing and false by RefreshContacts; the Handler passes it on to FilterContacts
	 * as forceRefresh.
	 */
	protected static boolean refreshAdapter = false;

	/**
	 * Rounded default avatar, built once in onCreate and shared by both adapters for rows that
	 * have no photo.
	 */
	protected static Bitmap defaultContactImage;

	/**
	 * Side-index touch feedback colours, read from resources in onCreateView.
	 */
	protected static int colourPressed;

	protected static int colourReleased;

	protected static final String SORT_NAME = "contacts_sort_name";

	//LOADER data

	//This is the orgianl contacts URI - do not use the profile uri
	protected static final Uri uri = ContactsContract.Contacts.CONTENT_URI;

	/**
	 * Visible contacts whose display name matches one LIKE argument; onCreateLoader supplies
	 * "%constraint%", and cacheAppUsersList builds the same filter inline.
	 */
	protected static final String Selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1' AND " + ContactsContract.Contacts.DISPLAY_NAME
			+ " LIKE ?";

	/**
	 * Rebuilt in onCreateLoader from the current constraint.
	 */
	protected static String[] selectionArgs = null;

	protected static String sortKey;

	protected static final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";

	protected final static int FAVOURITE_HEADER_INDEX = -999;

	protected final static int CONTACTS_HEADER_INDEX = -888;

	/**
	 * Only _ID (column 0) and DISPLAY_NAME are fetched; cacheAppUsersList reads the ID by index 0.
	 */
	private static final String[] Projection =
	{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };

	protected static String[] projection;

	protected static String[] sortProjection =
	{ "_id", "DisplayName", "SortName", "IsAppUser" };

	protected static Locale userLocale = Locale.getDefault();

	protected static Locale chineseLocale = Locale.SIMPLIFIED_CHINESE;

	/**
	 * Runs on the main thread so FilterContacts can touch the views; Filter() posts to it with a
	 * delay so that only the last keystroke of a burst causes a query.
	 */
	protected static final Handler	messageHandler	= new Handler( Looper.getMainLooper())

	{
		@Override
		public void handleMessage( final Message msg)
		{

			// The handler reads the live text instead of the message object, whose payload is
			// always empty.
			if ( editTextFilter != null)
			{
				constraint = editTextFilter.getText().toString();
			}
			// FilterContacts declares the pinyin exception, so each caller has to catch it; here
			// it is dropped.
			try
			{
			    //All message handles here will filter contacts by the value in the textview
				FilterContacts( constraint, true, refreshAdapter);
			}
			catch ( final BadHanyuPinyinOutputFormatCombination e)
			{
				//Ignore stupid error
			}

		}
	};

	/**
	 * The loader is started only once the activity exists, which is after onCreateView has filled
	 * editTextFilter, the field onCreateLoader writes to.
	 */
	@Override
	public void onActivityCreated( final Bundle savedInstanceState)
	{
		super.onActivityCreated( savedInstanceState);
		// Initialize CursorLoader
		final LoaderManager lm = getLoaderManager();
		lm.initLoader( 0, null, this);
	}

	/**
	 * Inflates the layout and stores every widget in the shared static fields; it must run before
	 * any static method that dereferences them without a null check.
	 */
	@TargetApi (11)
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate( R.layout.contacts, container, false);
		// Re-arms the one-shot guard so the text set by onCreateLoader does not trigger a
		// debounced filter.
		isLoadingSearchBar = true;

		listViewContacts = (ListView) view.findViewById( R.id.listViewContacts);
		listViewContacts.setTextFilterEnabled( true);
		listViewContacts.requestFocus();

		// Fast scroll stays off because the custom side index built by DisplayIndex does this job.
		listViewContacts.setFastScrollEnabled( false);
		listViewContacts.setFastScrollAlwaysVisible( false);

		// Both fields take the same view; DisplayIndex falls back to the default reference when no
		// sections are in use.
		linearLayoutDefaultSideIndex = (LinearLayout) view.findViewById( R.id.linearLayoutSideIndex);
		linearLayoutSideIndex = (LinearLayout) view.findViewById( R.id.linearLayoutSideIndex);

		toggleButtonAppFriend = (ToggleButton) view.findViewById( R.id.toggleButtonAppFriend);
		toggleButtonFavourite = (ToggleButton) view.findViewById( R.id.toggleButtonFavourite);
		toggleButtonSearch = (ToggleButton) view.findViewById( R.id.toggleButtonSearch);

		relativeLayoutNoContacts = (RelativeLayout) view.findViewById( R.id.relativeLayoutNoContacts);

		toggleButtonSearch.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View arg0)
			{
				ContactsFragment.ToggleShowSearch();
			}
		});

		// Favourites and app friends are exclusive: checking one clears the other before the list
		// is rebuilt from the current constraint.
		toggleButtonFavourite.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View arg0)
			{
				if ( ContactsFragment.toggleButtonAppFriend.isChecked() == true)
				{
					ContactsFragment.toggleButtonAppFriend.setChecked( false);
				}

				try
				{
					// FilterContacts reads only the app-friend toggle, so this rebuild uses the
					// current search text with the app-user restriction removed.
					ContactsFragment.FilterContacts( ContactsFragment.constraint, false, true);
				}
				catch ( final BadHanyuPinyinOutputFormatCombination e)
				{
					//Ignore stupid error
				}
			}
		});

		toggleButtonAppFriend.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View arg0)
			{
				if ( toggleButtonFavourite.isChecked() == true)
				{
					toggleButtonFavourite.setChecked( false);
				}

				try
				{
					ContactsFragment.FilterContacts( ContactsFragment.constraint, false, true);
				}
				catch ( final BadHanyuPinyinOutputFormatCombination e)
				{
					//Ignore stupid error
				}
			}
		});

		colourPressed = getResources().getColor( R.color.LightBlue);
		colourReleased = getResources().getColor( R.color.ListViewRowBackground);

		linearLayoutFilter = (LinearLayout) view.findViewById( R.id.linearLayoutFilter);
		editTextFilter = (EditText) view.findViewById( R.id.editTextFilter);
		// Focus on the search box drives both the soft keyboard and the visibility of the activity
		// tabs.
		editTextFilter.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			public void onFocusChange( final View v, final boolean hasFocus)
			{
				if ( hasFocus == true)
				{
					ContactsFragment.ShowKeyboard();
				}
				else
				{
					ContactsFragment.HideKeyboard();
				}

			}
		});
		// Only onTextChanged reacts; the other two TextWatcher callbacks are required by the
		// interface.
		editTextFilter.addTextChangedListener( new TextWatcher()
		{
			public void afterTextChanged( final Editable s)
			{
				//Do nothing
			}

			public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after)
			{
				//Do nothing
			}

			// This function will automatically apply the filtering if the user starts typing
			public void onTextChanged( final CharSequence s, final int start, final int before, final int count)
			{
				// The first change after isLoadingSearchBar is set is swallowed and clears the
				// flag; later changes filter.
				if ( isLoadingSearchBar == false)
				{
					refreshAdapter = true;
					final String search = s.toString();
					// The clear button appears only while there is text to clear; for example,
					// typing "a" shows it and deleting back to "" hides it.
					if ( search.length() == 0)
					{
						buttonClearSearch.setVisibility( View.GONE);
					}
					else
					{
						buttonClearSearch.setVisibility( View.VISIBLE);
					}

					// Debounced: a burst of keystrokes within 333 ms causes one filter run.
					ContactsFragment.Filter();
				}
				else
				{
					isLoadingSearchBar = false;
				}
			}
		});

		buttonClearSearch = (Button) view.findViewById( R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v)
			{
				// Clearing the text goes through onTextChanged, which hides this button and
				// filters again with an empty constraint.
				editTextFilter.setText( "");
			}
		});

		//The cancel search button is hidden
		buttonCancelSearch = (Button) view.findViewById( R.id.buttonCancelSearch);
		buttonCancelSearch.setVisibility( View.GONE);

		return view;
	}

	/**
	 * The app-friend toggle is hidden when Session reports the SMS-only app and shown otherwise;
	 * onResume reapplies this every time the fragment returns.
	 */
	protected void HideSMSOnlyFeatures()
	{
		//Hide the app friend filter for the SMS only App
		if ( Session.isSMSOnlyApp == true)
		{
			toggleButtonAppFriend.setVisibility( View.GONE);
		}
		else
		{
			toggleButtonAppFriend.setVisibility( View.VISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		HideSMSOnlyFeatures();
	}

	/**
	 * Resets the screen on leaving: the guard is set first so the setText("") below does not queue
	 * a filter, focus and keyboard are dropped, and an active app-friend filter is turned off.
	 */
	@Override
	public void onPause()
	{
		isLoadingSearchBar = true;
		editTextFilter.setText( "");
		editTextFilter.clearFocus();
		getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		if ( toggleButtonAppFriend.isChecked() == true)
		{
			// performClick flips the toggle and runs its listener, which rebuilds the list without
			// the app-user restriction.
			toggleButtonAppFriend.performClick();
		}

		super.onPause();
	}

	/**
	 * Determine whether only app friends are shown
	 * 
	 * @return
	 */
	protected static boolean IsAppFriendsOnly()
	{
		// Returns false before onCreateView has set the toggle.
		return toggleButtonAppFriend != null ? toggleButtonAppFriend.isChecked() : false;
	}

	public static void HideIconsDuringSearch()
	{
		toggleButtonAppFriend.setVisibility( View.GONE);
		toggleButtonFavourite.setVisibility( View.GONE);
	}

	public static void ShowIconsAfterSearch()
	{
		toggleButtonAppFriend.setVisibility( View.VISIBLE);
		toggleButtonFavourite.setVisibility( View.VISIBLE);
	}

	/**
	 * Closes the search only when IsSearchVisible reports true, and unchecks the search toggle in
	 * all cases.
	 */
	protected void HideSearchBarIfVisible()
	{
		//Don't turn hide the search bar if there is a constraint or is hidden
		if ( IsSearchVisible() == true)
		{
			ToggleShowSearch();
		}
		toggleButtonSearch.setChecked( false);
	}

	/**
	 * Despite its name, true only when the filter bar has focus and its text is empty; a bar
	 * holding search text counts as not visible, so ToggleShowSearch will not close it.
	 */
	public static boolean IsSearchVisible()
	{
		if ( linearLayoutFilter != null)
		{
			if ( linearLayoutFilter.hasFocus() == true)
			{
				if ( Strings.isNullOrEmpty( editTextFilter.getText().toString()))
				{
					return true;
				}
			}
		}
		return false;
	}

	// This function will carry out the processes of showing the search bar
	protected static void ShowKeyboard()
	{
		// Show keyboard
		if ( editTextFilter != null)
		{
			// Gets the input method service through the activity held by
			// MessageConversationsFragment, so that field has to be set before focus reaches this
			// point.
			final InputMethodManager mgr = (InputMethodManager) MessageConversationsFragment.activity.getSystemService( Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInputFromWindow( editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			// Tabs are hidden while the keyboard is up and shown again by HideKeyboard.
			MainActivity.HideTabs();
		}
	}

	//This function will carry out the process of hiding the search bar
	protected static void HideKeyboard()
	{
		//Dismiss keyboard
		if ( editTextFilter != null)
		{
			final InputMethodManager mgr = (InputMethodManager) MessageConversationsFragment.activity.getSystemService( Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow( editTextFilter.getWindowToken(), 0);
			MainActivity.ShowTabs();
		}
	}

	/**
	 * Makes the filter bar visible when IsSearchVisible is false; otherwise it hides the keyboard
	 * and shows the tabs but leaves the bar's visibility unchanged.
	 */
	public static void ToggleShowSearch()
	{
		if ( IsSearchVisible() == false)
		{
			linearLayoutFilter.setVisibility( View.VISIBLE);
		}
		else
		{
			HideKeyboard();
			MainActivity.ShowTabs();
		}
	}

	/**
	 * Clears the refresh flag, then queues the same debounced rebuild used by typing.
	 */
	public static void RefreshContacts()
	{
		refreshAdapter = false;
		ContactsFragment.Filter();
	}

	/**
	 * Posts a single pending rebuild: any earlier message with the same code is removed first, so
	 * calls at 0, 100 and 200 ms lead to one run at 533 ms.
	 */
	protected static void Filter()
	{
		final Message message = Message.obtain( messageHandler, 30001, "");
		messageHandler.removeMessages( 30001);
		messageHandler.sendMessageDelayed( message, 333);
	}

	/**
	 * Plain holder for one contact row whose sort name is compared by ContactComparator.
	 */
	public static class AndroidContact
	{

		protected String id;

		protected int isAppUser;

		protected String sortName;

		protected String displayName;

		public AndroidContact( final String id, final String displayName, final String sortName, final int isAppUser)
		{
			this.id = id;
			this.displayName = displayName;
			// Sort names are upper-cased with the default locale; a null sortName throws
			// NullPointerException here.
			this.sortName = sortName.toUpperCase( Locale.getDefault());
			this.isAppUser = isAppUser;
		}

		public String GetID()
		{
			return this.id;
		}

		public String GetSortName()
		{
			return this.sortName;
		}

		public int GetIsAppUser()
		{
			return isAppUser;
		}

		public String GetDisplayName()
		{
			return this.displayName;
		}
	}

	/**
	 * Rebuilds the whole list: checks the activity and contact-database flag, queries the app's
	 * Contacts table, installs a new adapter and only then closes the old cursor. Any query or
	 * adapter failure is logged and the previous adapter stays on screen. The loadCursor and
	 * forceRefresh arguments are accepted but not read in this body.
	 */
	protected static void FilterContacts( final String constraint, final boolean loadCursor, final boolean forceRefresh)
			throws BadHanyuPinyinOutputFormatCombination
	{

		// With no activity there is no context for the adapter, so nothing is rebuilt.
		if ( MainActivity.getInstance() == null)
		{
			Session.logMessage( logTag, "Activity was null");
			return;
		}
		if ( relativeLayoutNoContacts != null)
		{
			// When the contact database is not flagged as available, the "no contacts" panel is
			// shown and the current list is left untouched.
			if ( Preferences.getBoolean( Preference.IsContactDbAvailable) == true)
			{
				relativeLayoutNoContacts.setVisibility( View.GONE);
			}
			else
			{
				relativeLayoutNoContacts.setVisibility( View.VISIBLE);
				//Stop loading contactos
				return;
			}
		}

		//Compare using LIKE lower case
		final String predicate = constraint.toUpperCase( Locale.getDefault());
		// Extra SQL clause, empty unless the app-friend toggle is checked.
		String toggleFilter = "";

		//Only show app users when the app friend filter is on
		if ( toggleButtonAppFriend != null && toggleButtonAppFriend.isChecked() == true)
		{
			toggleFilter = " AND IsAppUser=1";
		}

		try
		{
			final SQLiteDatabase sqlDb = AppDb.getInstance().getWritableDatabase();
			// The pattern is bound to both SortName and DisplayName, so either may match; for
			// example "an" becomes "%AN%", is lowered by SQL to "%an%", and matches both "Anna"
			// and "Dan".
			final String getMessages = "SELECT * FROM Contacts WHERE (SortName LIKE lower(?) OR DisplayName LIKE lower(?))" + toggleFilter
					+ " ORDER BY SortName COLLATE LOCALIZED ASC;";
			final String likePredicate = "%" + predicate + "%";

			final Cursor contactsCursor = sqlDb.rawQuery( getMessages, new String[]
			{ likePredicate, likePredicate });
			// The old cursor is captured before the adapter field is replaced so it can be closed
			// afterwards.
			final Cursor previousCursor = MainActivity.contactsAdapter != null ? MainActivity.contactsAdapter.getCursor() : null;

			final int numberOfLads = contactsCursor.getCount();

			Session.logMessage( logTag, "# of Conatcts: " + numberOfLads);

			MainActivity.contactsAdapter = new ContactsAdapter( MainActivity.getInstance(), contactsCursor);
			if ( listViewContacts != null)
			{
				listViewContacts.setAdapter( MainActivity.contactsAdapter);
				// The letter index is rebuilt only when the list view exists.
				MainActivity.contactsAdapter.DisplayIndex();
			}
			// The old cursor is closed after the list has switched adapters, so the list never
			// reads a closed cursor; the identity check keeps a reused cursor open.
			if ( previousCursor != null && previousCursor != contactsCursor && previousCursor.isClosed() == false)
			{
				previousCursor.close();
			}

		}
		catch ( final Exception e)
		{
			Session.logMessage( logTag, "Error getting contcats");
		}
	}

	/**
	 * Walks every visible device contact, checks its phone numbers against Session's app-user
	 * numbers, and replaces appUsers with the matching contact IDs. An empty or null session list
	 * leaves appUsers as an empty list, while a null cursor or no activity leaves it unchanged.
	 */
	protected static void cacheAppUsersList()
	{

		List<String> currentUsers = Session.GetAppUsers();
		final List<String> latestAppUsers = new ArrayList<String>();

		if ( MainActivity.instance != null)
		{
			//Of course nothings figured if there is no app friend list
			if ( currentUsers != null && currentUsers.size() > 0)
			{
				// The single LIKE argument "%%" matches any non-null display name, so all visible
				// contacts are scanned.
				final Cursor contactsCursor = MainActivity.instance.getContentResolver().query( uri, Projection,
						ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1' AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
						new String[]
						{ "%" + "%" }, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

				boolean isAppUser;
				if ( contactsCursor == null)
				{
					return;
				}
				while ( contactsCursor.moveToNext())
				{
					final String contactID = contactsCursor.getString( 0);
					// One phone query per contact, so this loop costs as many provider queries as
					// there are visible contacts.
					isAppUser = contactIsAnAppUser( Long.parseLong( contactID), currentUsers);
					if ( isAppUser == true)
					{
						latestAppUsers.add( contactID);
					}
				}
				contactsCursor.close();
			}
			// The list is assigned only after it has been fully built, so readers see either the
			// old list or the complete new one.
			appUsers = latestAppUsers;
		}
	}

	@Override
	public void onCreate( final Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);

		if ( defaultContactImage == null)
		{
			// Created only when still null, so later fragment instances reuse the same bitmap.
			defaultContactImage = Session.createRoundedBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.default_avatar));
		}
	}

	/**
	 * Writes the saved constraint back into the search box; the guard set in onCreateView consumes
	 * the resulting text change.
	 */
	@Override
	public Loader<Cursor> onCreateLoader( final int id, final Bundle args)
	{
		editTextFilter.setText( constraint);
		selectionArgs = new String[]
		{ "%" + constraint + "%" };
		// Queries the system contacts provider with the name filter; onLoadFinished does not read
		// the returned cursor.
		return new CursorLoader( getActivity(), uri, Projection, Selection, selectionArgs, sortOrder);

	}

	@Override
	public void onLoadFinished( final Loader<Cursor> loader, final Cursor cursor)
	{
		try
		{
			// Completion of the system load only triggers a rebuild from the app database, using
			// the current constraint.
			FilterContacts( constraint, true, false);
		}
		catch ( final BadHanyuPinyinOutputFormatCombination e)
		{
		}
	}

	@Override
	public void onLoaderReset( final Loader<Cursor> arg0)
	{
		if ( MainActivity.contactsAdapter != null)
		{
			// Only detaches the cursor from the adapter; CursorAdapter.swapCursor does not close
			// the old one.
			MainActivity.contactsAdapter.swapCursor( null);
		}
	}

	//Inner Class

	public static class ContactsAdapter extends CursorAdapter implements SectionIndexer
	{

		private final String logTag = ContactsAdapter.class.getName();

		/**
		 * Maps cursor rows to the letters of Sections using the SortName column; it knows nothing
		 * of the inserted header rows.
		 */
		private AlphabetIndexer indexer;

		/**
		 * Section number to the count of headers before it, which is that section's rank among
		 * used sections, e.g. {A=1:0, B=2:1}.
		 */
		private SparseIntArray sectionToOffset;

		/**
		 * Section number to the list position of that section's header, with header rows counted;
		 * a TreeMap keeps the sections in ascending order.
		 */
		private Map<Integer, Integer> sectionToPosition;

		/**
		 * Used section numbers in ascending order; its length is the number of header rows added
		 * to the count.
		 */
		private int[] usedSectionNumbers;

		private static final int TYPE_NORMAL = 0;

		private static final int TYPE_HEADER = 1;

		private static final int TYPE_COUNT = 2;

		private static final int FLAG_NONE = 0;

		/**
		 * Index alphabet: "#" is section 0 and "A" to "Z" are sections 1 to 26.
		 */
		protected static final String Sections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		protected LayoutInflater layoutInflater;

		/**
		 * First index of each leading character; filled by GetIndexList.
		 */
		private Map<String, Integer> mapIndex;

		/**
		 * True while getView handles a row with no recycled view; bindView reads it to pick
		 * synchronous or background photo loading.
		 */
		boolean firstLoad = false;

		/**
		 * A null cursor leaves the indexer, maps and inflater unset; getCount still works because
		 * the base count is 0 in that case.
		 */
		public ContactsAdapter( final Context context, final Cursor cursor)
		{
			super( context, cursor, FLAG_NONE);
			if ( cursor != null)
			{
				this.layoutInflater = LayoutInflater.from( context);
				CreateList( cursor);
			}
		}

		public void UpdateList()
		{
			notifyDataSetChanged();
		}

		/**
		 * Keeps the first array index at which each leading character appears, in order of first
		 * appearance; an empty string in the array throws from substring.
		 */
		protected void GetIndexList( final String[] contacts)
		{
			mapIndex = new LinkedHashMap<String, Integer>();
			for ( int x = 0; x < contacts.length; x++)
			{
				final String ch = contacts[x].substring( 0, 1);
				if ( mapIndex.get( ch) == null)
				{
					mapIndex.put( ch, x);
				}
			}
		}

		/**
		 * Works out where header rows go. Example: rows ADAM, ANNA, BOB give first rows {A:0,
		 * B:2}, offsets {A:0, B:1}, and header positions {A:0, B:3}, so the list reads header A,
		 * ADAM, ANNA, header B, BOB.
		 */
		protected void CreateList( final Cursor cursor)
		{

			indexer = new AlphabetIndexer( cursor, cursor.getColumnIndexOrThrow( "SortName"), Sections);

			sectionToPosition = new TreeMap<Integer, Integer>();
			sectionToOffset = new SparseIntArray();

			//Get the sections from the index
			int i = super.getCount();
			// Walks backwards so that the last value written for each section is its lowest row,
			// which is the section's first row.
			for ( --i; i >= 0; i--)
			{
				sectionToPosition.put( indexer.getSectionForPosition( i), i);
			}

			// Calculate the header offset of each used section
			i = 0;
			usedSectionNumbers = new int[sectionToPosition.keySet().size()];
			for ( final Integer sectionNumber : sectionToPosition.keySet())
			{
				// The header offset of a section equals the number of used sections before it.
				sectionToOffset.put( sectionNumber, i);
				usedSectionNumbers[i] = sectionNumber;
				i++;
			}

			for ( final Integer sectionNumber : sectionToPosition.keySet())
			{
				// Shifts each first-row position by the headers before it; this changes values
				// only, never keys, while iterating over the keys.
				sectionToPosition.put( sectionNumber, sectionToPosition.get( sectionNumber) + sectionToOffset.get( sectionNumber));
			}

			DisplayIndex();
		}

		@Override
		public int getCount()
		{
			if ( super.getCount() != 0)
			{
				// Adds one header row per used section, e.g. 3 contacts in sections A and B give 5
				// rows.
				return super.getCount() + usedSectionNumbers.length;
			}
			return 0;
		}

		@Override
		public Object getItem( final int position)
		{
			if ( getItemViewType( position) == TYPE_NORMAL)
			{
				// Removes this section's header offset plus its own header: position 4 in the
				// example is in B (offset 1), giving cursor row 4-1-1=2, which is BOB.
				return super.getItem( position - sectionToOffset.get( getSectionForPosition( position)) - 1);
			}
			return null;
		}

		@Override
		public int getPositionForSection( final int sectionIndex)
		{
			int position;
			// SparseIntArray returns the -1 default only for sections with no rows.
			if ( sectionToOffset.get( sectionIndex, -1) != -1)
			{
				int i = 0;
				final int length = usedSectionNumbers.length;
				for ( ; i < length; i++)
				{
					if ( sectionIndex <= usedSectionNumbers[i])
					{
						break;
					}
				}
				// Only reachable when sectionIndex is above every used section; the position is
				// then past the end of the list.
				if ( i == length)
				{
					position = getCount();
				}
				else
				{
					position = indexer.getPositionForSection( usedSectionNumbers[i]) + sectionToOffset.get( usedSectionNumbers[i]);
				}
			}
			else
			{
				// For an unused section the offset lookup returns the SparseIntArray default of 0,
				// so the indexer's position is returned unshifted.
				position = indexer.getPositionForSection( sectionIndex) + sectionToOffset.get( sectionIndex);
			}
			return position;
		}

		/**
		 * Finds the first used section whose header is beyond the position and returns the section
		 * before it; in the example positions 0 to 2 give A and 3 to 4 give B.
		 */
		@Override
		public int getSectionForPosition( final int position)
		{
			int i = 0;
			final int length = usedSectionNumbers.length;
			for ( ; i < length; i++)
			{
				if ( position < sectionToPosition.get( usedSectionNumbers[i]))
				{
					break;
				}
			}
			// Clamps positions before the first header to the first used section.
			if ( i == 0)
			{
				i = 1;
			}
			return usedSectionNumbers[i - 1];
		}

		@Override
		public Object[] getSections()
		{
			return indexer.getSections();
		}

		/**
		 * A row is a header exactly when it is the header position of its own section, e.g. 0 and
		 * 3 in the example.
		 */
		@Override
		public int getItemViewType( final int position)
		{
			return position == getPositionForSection( getSectionForPosition( position)) ? TYPE_HEADER : TYPE_NORMAL;
		}

		@Override
		public int getViewTypeCount()
		{
			return TYPE_COUNT;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Headers cannot be selected or clicked; returning false from areAllItemsEnabled makes the
		 * list ask here for each row.
		 */
		@Override
		public boolean isEnabled( final int position)
		{
			return getItemViewType( position) != TYPE_HEADER;
		}

		/**
		 * Rebuilds the letter column on the right: one TextView per used section, tagged with that
		 * section's header position so a tap scrolls the list to it.
		 */
		protected void DisplayIndex()
		{

			if ( linearLayoutSideIndex != null)
			{
				linearLayoutSideIndex.removeAllViews();
			}

			final Object[] array = indexer.getSections();

			// With no used sections nothing is added, and the index reference is switched to the
			// default layout.
			if ( usedSectionNumbers.length == 0)
			{
				linearLayoutSideIndex = linearLayoutDefaultSideIndex;
			}
			else
			{
				for ( int i = 0; i < indexer.getSections().length; i++)
				{
					// Keys are section numbers, so only letters that have contacts get an entry;
					// in the example only A (tag 0) and B (tag 3).
					final Integer sectionIndex = sectionToPosition.get( i);
					if ( sectionIndex != null)
					{

						final TextView textView = (TextView) layoutInflater.inflate( R.layout.side_index_item, null);
						final String text = array[i].toString();
						textView.setTag( sectionIndex);
						textView.setText( text);
						textView.setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( final View v)
							{
								final TextView selectedIndex = (TextView) v;
								final int position = (Integer) selectedIndex.getTag();
								listViewContacts.setSelection( position);
							}
						});
						// Touch handling colours the letter on press and restores it after 500 ms
						// for all other actions; returning false lets the click listener still
						// fire.
						textView.setOnTouchListener( new View.OnTouchListener()
						{
							@Override
							public boolean onTouch( final View scrollerView, final MotionEvent motionEvent)
							{
								if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN)
								{
									scrollerView.setBackgroundColor( colourPressed);
								}
								else
								{
									//Restore the background colour after a short delay
									final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
									// The restore happens off a timer thread and hops back to the
									// UI thread, because views may only be changed there.
									worker.schedule( new Runnable()
									{
										public void run()
										{
											MainActivity.getInstance().runOnUiThread( new Runnable()
											{
												public void run()
												{
													scrollerView.setBackgroundColor( colourReleased);
												}
											});
										}
									}, 500, TimeUnit.MILLISECONDS);
									// The delayed task still runs; the thread ends once it has run.
									worker.shutdown();
								}

								return false;
							}
						});

						if ( linearLayoutSideIndex != null)
						{
							linearLayoutSideIndex.addView( textView);
						}
					}
				}
			}
		}

		/**
		 * Header rows are drawn here from their own layout; content rows are mapped to cursor rows
		 * and passed to CursorAdapter, which calls newView and bindView.
		 */
		@Override
		public View getView( final int position, final View convertView, final ViewGroup parent)
		{
			Session.logMessage( logTag, position + ": " + "getView()");
			View view;
			final int type = getItemViewType( position);
			if ( type == TYPE_HEADER)
			{
				view = convertView;
				if ( view == null)
				{
					// The header text is the section's letter, e.g. section 2 shows "B".
					view = layoutInflater.inflate( R.layout.contact_list_header, parent, false);
				}
				( (TextView) view.findViewById( R.id.textViewHeaderText)).setText( (String) getSections()[getSectionForPosition( position)]);
			}
			else
			{
				//Determine if this is an old view or not
				firstLoad = convertView == null ? true : false;

				// Same mapping as getItem; a negative index produces a null view.
				final int index = position - sectionToOffset.get( getSectionForPosition( position)) - 1;

				view = index > -1 ? super.getView( index, convertView, parent) : null;

			}
			return view;
		}

		/**
		 * Inflates a contact row, fills its ViewHolder and starts it with the default avatar and a
		 * hidden app-user badge until bindView sets them.
		 */
		@Override
		public View newView( final Context context, final Cursor cursor, final ViewGroup group)
		{
			isNewView = true;
			final int position = cursor.getPosition();
			Session.logMessage( logTag, position + ": " + "newView()");
			final ViewHolder viewHolder = new ViewHolder();
			final long contactID = cursor.getLong( 0);
			View view;

			view = layoutInflater.inflate( R.layout.contacts_list_item, group, false);
			viewHolder.rowType = RowType.LIST_ITEM;
			viewHolder.relativeLayoutContact = (RelativeLayout) view.findViewById( R.id.linearLayoutContact);
			viewHolder.textViewContactDisplayName = (TextView) view.findViewById( R.id.textViewContactDisplayName);
			viewHolder.textViewContactId = (TextView) view.findViewById( R.id.textViewContactId);
			viewHolder.imageViewContact = (ImageView) view.findViewById( R.id.imageViewContact);
			viewHolder.imageViewUser = (ImageView) view.findViewById( R.id.imageViewUser);
			viewHolder.imageViewContact.setImageBitmap( defaultContactImage);
			viewHolder.imageViewUser.setVisibility( View.INVISIBLE);
			view.setTag( viewHolder);
			return view;
		}

		/**
		 * Set by newView; bindView only uses it to log that it is binding a new view.
		 */
		protected boolean isNewView = false;

		/**
		 * Fills a row from the app database cursor by column names ContactID, DisplayName,
		 * SortName and IsAppUser, then wires the tap and long-press actions.
		 */
		@Override
		public void bindView( final View view, final Context context, final Cursor cursor)
		{

			if ( isNewView == true)
			{
				Session.logMessage( logTag, "Binding to a new view");
			}

			final int position = cursor.getPosition();
			Session.logMessage( logTag, position + ": " + "bindView()");

			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			final int columnIndex = cursor.getColumnIndex( "ContactID");
			final int contactNameIndex = cursor.getColumnIndex( "DisplayName");
			final int sortNameIndex = cursor.getColumnIndex( "SortName");
			final int isAppUserIndex = cursor.getColumnIndex( "IsAppUser");
			final long contactID = cursor.getLong( columnIndex);
			final String displayName = cursor.getString( contactNameIndex);
			final String sortName = cursor.getString( sortNameIndex);
			final int isAppUser_int = cursor.getInt( isAppUserIndex);
			// Any non-zero IsAppUser counts as an app user and shows the badge.
			final boolean isAppUser = isAppUser_int == 0 ? false : true;
			final String contactIDString = String.valueOf( contactID);

			if ( viewHolder.rowType == RowType.HEADER_ITEM)
			{
				final TextView textViewHeaderText = (TextView) view.findViewById( R.id.textViewHeaderText);
				textViewHeaderText.setText( displayName);
			}
			else
			{
				//Only load the photo directly on the first load of the list
				if ( firstLoad == true)
				{
					// Freshly inflated rows load the photo on the calling thread; recycled rows
					// use the background task below.
					final Bitmap photo = Session.LoadContactPhoto( MainActivity.getInstance(), contactID, true);
					if ( photo == null)
					{
						viewHolder.imageViewContact.setImageBitmap( defaultContactImage);
					}
					else
					{
						viewHolder.imageViewContact.setImageBitmap( photo);
					}

					if ( isAppUser == true)
					{
						viewHolder.imageViewUser.setVisibility( View.VISIBLE);
					}
					else
					{
						viewHolder.imageViewUser.setVisibility( View.INVISIBLE);
					}
				}
				else
				{
					//Generate a random number so that this view can then be cancelled if this row is loaded again
					viewHolder.imageViewContact.setTag( "R" + new Random( System.currentTimeMillis()));

					if ( isAppUser == true)
					{
						viewHolder.imageViewUser.setVisibility( View.VISIBLE);
					}
					else
					{
						viewHolder.imageViewUser.setVisibility( View.INVISIBLE);
					}

					// Negative IDs skip the background load, so the row keeps whatever image it
					// already had.
					if ( contactID > -1)
					{
						final BitmapLoaderHorizonUserTask bitmapLoader = new BitmapLoaderHorizonUserTask( MainActivity.getInstance(),
								viewHolder.imageViewContact, viewHolder.imageViewUser, defaultContactImage, 0l);
						bitmapLoader.Execute( new Long[]
						{ contactID });
					}
				}

				viewHolder.textViewContactDisplayName.setText( displayName);
				viewHolder.textViewContactId.setText( contactIDString);

				// A tap opens the contact screen with this row's ID and name.
				viewHolder.relativeLayoutContact.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( final View arg0)
					{
						ShowContact( contactIDString, displayName);
					}
				});

				viewHolder.relativeLayoutContact.setOnLongClickListener( new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick( final View arg0)
					{
						// The delete dialog is given an empty phone number and the contact ID;
						// returning true stops the tap from also firing.
						String phoneNumber = "";
						final AlertDialogDeleteContact alertDialogDeleteContact = new AlertDialogDeleteContact( MainActivity.getInstance(), phoneNumber,
								AppStrings.Text_Delete_Contact, contactIDString);
						alertDialogDeleteContact.Show();
						return true;
					}
				});
			}
		}

		/**
		 * Returns true as soon as any phone number of the contact is reported by
		 * Session.IsAppUser; no activity, a null cursor, no match or an exception all give false,
		 * and the cursor is closed in every case.
		 */
		public boolean CheckNumbers( final long contactId)
		{

			final Uri baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;

			Cursor phones = null;
			try
			{
				if ( MainActivity.getInstance() == null || MainActivity.getInstance().isFinishing() == true)
				{
					return false;
				}

				phones = MainActivity.getInstance().getContentResolver().query( baseUri, null, selection, null, null);

				if ( phones == null)
				{
					return false;
				}
				while ( phones.moveToNext() == true)
				{
					final String number = phones.getString( phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
					final boolean isAppUser = Session.IsAppUser( number);
					if ( isAppUser == true)
					{
						return true;
					}
				}
			}
			catch ( final Exception ex)
			{
				Session.logMessage( logTag, "Failed to get contact numbers.", ex);
			}
			finally
			{
				if ( phones != null && phones.isClosed() == false)
				{
					phones.close();
				}
			}
			return false;
		}

		/**
		 * Opens the view contact screen for the selected contact
		 * 
		 * @param contactId
		 */
		private void ShowContact( final String contactId, final String contactName)
		{
			// Puts the contact ID and name under ARG_CONTACT_ID and ARG_CONTACT_NAME and starts
			// ViewContactActivity; any failure is logged instead of being thrown.
			try
			{

				final Bundle extras = new Bundle();
				extras.putString( "ARG_CONTACT_ID", contactId);
				extras.putString( "ARG_CONTACT_NAME", contactName);

				final Intent viewContactIntent = new Intent( MainActivity.getInstance(), ViewContactActivity.class);
				viewContactIntent.putExtras( extras);
				MainActivity.instance.startActivity( viewContactIntent);
			}
			catch ( final Exception ex)
			{
				Session.logMessage( logTag, "Error Selecting Contact", ex);
			}
		}
	}

	/**
	 * Cached child views of one contact row, stored as the row view's tag by newView.
	 */
	public static class ViewHolder
	{
		public TextView textViewContactDisplayName;

		public TextView textViewContactId;

		public ImageView imageViewContact;

		public ImageView imageViewUser;

		public RelativeLayout relativeLayoutContact;

		public RowType rowType;
	}

	/**
	 * Orders contacts by sort name after stripping accents, so "ÉMILE" sorts as "EMILE"; the
	 * comparison is plain String.compareTo, not locale collation.
	 */
	public static class ContactComparator implements Comparator<AndroidContact>
	{
		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare( final AndroidContact string1, final AndroidContact string2)
		{
			return deAccent( string1.GetSortName()).compareTo( deAccent( string2.GetSortName()));
		}

		public String deAccent( final String str)
		{
			// NFD splits an accented letter into its base letter plus combining marks, which the
			// pattern then removes.
			final String nfdNormalizedString = Normalizer.normalize( str, Normalizer.Form.NFD);
			final Pattern pattern = Pattern.compile( "\\p{InCombiningDiacriticalMarks}+");
			return pattern.matcher( nfdNormalizedString).replaceAll( "");
		}
	}

	public enum RowType
	{
		LIST_ITEM, HEADER_ITEM
	}

	/**
	 * Like AndroidContact without the app-user flag; its sort name is upper-cased the same way.
	 */
	class Contact
	{
		protected String id;

		protected String sortName;

		protected String displayName;

		public Contact( final String id, final String displayName, final String sortName)
		{
			this.id = id;
			this.displayName = displayName;
			this.sortName = sortName.toUpperCase( Locale.getDefault());
		}

		// Get the ID only
		public String GetID()
		{
			return this.id;
		}

		public String GetSortName()
		{
			return this.sortName;
		}

		public String GetName()
		{
			return this.displayName;
		}
	}

	/**
	 * Row holder for FavouritesAdapter; the relativeLayoutFavouriteContact field takes the row's
	 * click handler.
	 */
	public class ViewHolderFavourite
	{
		public TextView textViewContactDisplayName;

		public TextView textViewContactId;

		public ImageView imageViewContact;

		public ImageView imageViewUser;

		public RelativeLayout relativeLayoutFavouriteContact;

		public RowType rowType;
	}

	/**
	 * Non-static inner adapter for favourites: it needs the enclosing fragment for getActivity()
	 * and startActivity(), and it has no headers.
	 */
	public class FavouritesAdapter extends CursorAdapter
	{
		private static final int FLAG_NONE = 0;

		protected LayoutInflater layoutInflater;

		public FavouritesAdapter( final Context context, final Cursor cursor)
		{
			super( context, cursor, FLAG_NONE);
			if ( cursor != null)
			{
				this.layoutInflater = LayoutInflater.from( context);
			}
		}

		@Override
		public int getCount()
		{
			return super.getCount();
		}

		@Override
		public Object getItem( final int index)
		{

			return null;
		}

		/**
		 * Returns 0 as the ID of every row.
		 */
		@Override
		public long getItemId( final int position)
		{

			return 0;
		}

		@Override
		public View newView( final Context context, final Cursor cursor, final ViewGroup group)
		{

			final ViewHolderFavourite viewHolder = new ViewHolderFavourite();
			final long contactID = cursor.getLong( 0);
			View view;

			view = layoutInflater.inflate( R.layout.contacts_favourite_item, group, false);
			viewHolder.rowType = RowType.LIST_ITEM;
			viewHolder.relativeLayoutFavouriteContact = (RelativeLayout) view.findViewById( R.id.linearLayoutContact);
			viewHolder.textViewContactDisplayName = (TextView) view.findViewById( R.id.textViewContactDisplayName);
			viewHolder.textViewContactId = (TextView) view.findViewById( R.id.textViewContactId);
			viewHolder.imageViewContact = (ImageView) view.findViewById( R.id.imageViewContact);
			viewHolder.imageViewUser = (ImageView) view.findViewById( R.id.imageViewUser);

			view.setTag( viewHolder);
			return view;
		}

		@Override
		public void bindView( final View view, final Context context, final Cursor cursor)
		{
			// Reads the phone provider's DISPLAY_NAME and _ID columns, so the cursor must come
			// from the phone provider rather than the app database.
			final ViewHolderFavourite viewHolder = (ViewHolderFavourite) view.getTag();

			final int contactNameColumnIndex = cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			final int idColumn = cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone._ID);
			final String displayName = cursor.getString( contactNameColumnIndex);
			final long contactID = cursor.getLong( idColumn);

			if ( viewHolder.rowType == RowType.HEADER_ITEM)
			{
				final TextView textViewHeaderText = (TextView) view.findViewById( R.id.textViewHeaderText);
				textViewHeaderText.setText( displayName);
			}
			else
			{
				//Generate a random number so that this view can then be cancelled if this row is loaded again
				viewHolder.imageViewContact.setTag( "R" + new Random( System.currentTimeMillis()));
				viewHolder.imageViewUser.setVisibility( View.INVISIBLE);

				// Every bind loads the photo on the calling thread, with no background path.
				final Bitmap photo = Session.LoadContactPhoto( getActivity(), contactID, true);
				if ( photo == null)
				{
					viewHolder.imageViewContact.setImageBitmap( defaultContactImage);
				}
				else
				{
					viewHolder.imageViewContact.setImageBitmap( photo);
				}
				viewHolder.textViewContactDisplayName.setText( displayName);
				viewHolder.textViewContactId.setText( contactID + "");

				final String passedName = displayName;
				viewHolder.relativeLayoutFavouriteContact.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( final View arg0)
					{
						ShowContact( contactID + "", passedName);
					}

				});

			}
		}

		/**
		 * Starts the contact screen only when the main activity exists; errors are logged.
		 */
		private void ShowContact( final String contactId, final String displayName)
		{
			try
			{
				final Bundle extras = new Bundle();
				extras.putString( "ARG_CONTACT_ID", contactId);
				extras.putString( "ARG_CONTACT_NAME", displayName);

				if ( MainActivity.getInstance() != null)
				{
					final Intent viewContactIntent = new Intent( MainActivity.getInstance(), ViewContactActivity.class);
					viewContactIntent.putExtras( extras);
					startActivity( viewContactIntent);
				}
			}
			catch ( final Exception ex)
			{
				Session.logMessage( logTag, "Error Selecting Contact", ex);
			}
		}
	}

	/**
	 * Checks whether any phone number of the contact, once normalised, is in the given list. The
	 * cursor is closed in the finally block even after an early true return; query failures are
	 * logged and give false.
	 */
	private static boolean contactIsAnAppUser( final long contactID, final List<String> currentAppUsers)
	{

		if ( MainActivity.instance == null)
		{
			return false;
		}

		Cursor contactNumbers = null;
		try
		{

			contactNumbers = MainActivity.instance.getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID, null, null);

			if ( contactNumbers == null)
			{
				return false;
			}
			String number;
			while ( contactNumbers.moveToNext() == true)
			{
				number = contactNumbers.getString( contactNumbers.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Numbers are cleaned and put through the dialling rules before matching, so the
				// list entries have to be in that same normalised form.
				number = Session.ReplaceInvalidDigits( number);
				number = ServerHub.callDetails.ApplyDiallingRules( number);

				// if this is on the current list of app users, return true
				if ( currentAppUsers.contains( number) == true)
				{
					return true;
				}
			}

		}

		catch ( final Exception ex)
		{
			Session.logMessage( logTag, "Failed to get contact numbers.", ex);
		}
		finally
		{
			if ( contactNumbers != null && contactNumbers.isClosed() == false)
			{
				contactNumbers.close();
			}
		}
		return false;

	}
}
