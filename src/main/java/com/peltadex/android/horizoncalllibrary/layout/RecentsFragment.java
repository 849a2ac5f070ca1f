/*
 * Shows the recent-calls log from the Recent_Calls table in an expandable list. It offers an
 * all-or-missed type filter, a number search bar, a per-row context menu to add the number to
 * contacts or delete the row, and a confirm dialog that erases the whole history. Nearly all state
 * is static: the current fragment, its widgets, one shared cursor and adapter, and
 * CallTypeConstraint, so static helpers called from other classes act on the most recently created
 * view. onCreateView must run before any refresh, since the query methods read recentsFragment and
 * the list widget. Each query closes the previous cursor, fetches at most maxEntries rows newest
 * first and wraps them in a new RecentCallsAdapter; onResume reloads by type and onPause closes
 * the cursor.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.RecentCallsAdapter;

import java.util.ArrayList;

public class RecentsFragment extends Fragment
{

	private static final String logTag = RecentsFragment.class.getName();
	
	/**
	 * Appended as the LIMIT of both queries, so the list never holds more than this many rows even
	 * when more match.
	 */
	private static final int maxEntries = 100;
	
	/**
	 * Set in onCreateView; GetRecentsByType and UpdateScreen call getActivity on it, so it must be
	 * set before the list is refreshed from a static caller.
	 */
	private static RecentsFragment recentsFragment;
	public static final int Tag = 10001;
	private static PatchedExpandableListView expandableListViewRecents;
	
	public interface RefreshListener
	{

		public void Refresh();

	}
	
	protected RefreshListener refreshListener;
	protected static ToggleButton toggleButtonShowCallsMissed;
	public static Bitmap defaultContact;
	private static AppDb db = null;
	protected static Button buttonDeleteRecents;
	protected static ToggleButton toggleButtonSearch;
	protected static AlertDialogMenu alertDialogRecents;
	/**
	 * The single cursor backing the current adapter; each query closes the old one before
	 * replacing it, and CloseDb closes it on pause.
	 */
	private static Cursor recentCallCursor = null;
	public static String MENU_ITEM_DELETE;
	protected static String MENU_ITEM_ADD_TO_CONTACTS;
	public static String Text_Delete_Recent_Call;
	public static String Text_Erase_Call_History;
	public static String Text_Cancel;
	public static String Text_Free;
	private static RecentCallsAdapter recentCallsAdapter;
	protected static LinearLayout linearLayoutFilter;
	protected static Button buttonClearSearch;
	protected static EditText editTextFilter;
	protected static ToggleButton toggleButtonMinimizeDialpad;
	/**
	 * Substring matched against the Type column; the empty string turns into the pattern "%%",
	 * which matches every row, while ShowMissed sets it to "Missed".
	 */
	protected static String CallTypeConstraint = "";
	
	/**
	 * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
	 * nearest whole value; for example 3 at density 1.5 gives 4.5 + 0.5 = 5.
	 */
	public int GetDipsFromPixel(float pixels)
	{
		final float scale = getResources().getDisplayMetrics().density;
		int pixelCount = (int) (pixels * scale + 0.5f);

		return pixelCount;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.recents, container, false);

		// Stored before any listener or query runs so the static helpers reach this instance and
		// its activity.
		recentsFragment = this;

		// Resource strings are copied into static fields because static dialogs and menus read
		// them without a Context.
		Text_Delete_Recent_Call = getResources().getString(R.string.Text_Delete_Recent_Call);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_Free = getResources().getString(R.string.Text_FREE);
		Text_Erase_Call_History = getResources().getString(R.string.Text_Erase_Call_History);
		
		expandableListViewRecents = (PatchedExpandableListView) view.findViewById(R.id.expandableListViewRecents);
		buttonDeleteRecents = (Button) view.findViewById(R.id.buttonDeleteRecents);
		toggleButtonSearch = (ToggleButton) view.findViewById(R.id.toggleButtonSearch);
		toggleButtonShowCallsMissed = (ToggleButton) view.findViewById(R.id.toggleButtonShowCallsMissed);
		
		toggleButtonSearch.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ToggleShowSearch();
			}
		});
		
		buttonDeleteRecents.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				DeleteRecents();
			}
		});
		
		toggleButtonShowCallsMissed.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The checked state after the click picks the filter, and the background is
				// swapped to match it.
				if(toggleButtonShowCallsMissed.isChecked())
				{
					toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed_selected);
					ShowMissed();
				}
				else
				{
					toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed);
					ShowAll();
				}
			}
		});

		MENU_ITEM_ADD_TO_CONTACTS = getResources().getString(R.string.Text_Add_To_Contacts);
	    MENU_ITEM_DELETE = getResources().getString(R.string.Text_Delete);
		
	    // Decoded only once, because the field is static and later instances reuse the same
	    // rounded bitmap.
	    if(defaultContact == null)
	    {
	    	defaultContact = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.default_avatar));
	    }
	    
	    linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);
	    // Losing focus only hides the bar; unlike ToggleShowSearch, it leaves the filter text and
	    // the filtered list in place.
	    linearLayoutFilter.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					linearLayoutFilter.setVisibility(View.GONE);
				}
			}
		});
	    
		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		// Starts as capitalised text input; ShowKeyboard switches it to number input each time the
		// bar opens.
		editTextFilter.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    editTextFilter.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke re-queries by number alone, so search results ignore
				// CallTypeConstraint and include all call types.
				FilterRecents(s.toString());
			}
		});

	    buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);
	    buttonClearSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting empty text fires onTextChanged with "", which queries with "%%" and
				// lists all rows again.
				editTextFilter.setText("");
			}
		});		
	    
		return view;
	}

	/**
	 * Builds a one-item menu whose option opens the erase confirmation and then cancels the menu
	 * itself.
	 */
	protected static void ShowRecentsOptions()
	{
		ButtonMenuItem optionDelete = new ButtonMenuItem(MainActivity.instance,Text_Erase_Call_History);
		optionDelete.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				DeleteRecents();
				alertDialogRecents.Cancel();
			}
		});

		
		ArrayList<ButtonMenuItem> options = new ArrayList<ButtonMenuItem>();
		
		options.add(optionDelete);

		alertDialogRecents = new AlertDialogMenu(MainActivity.instance,"",options);
		
		alertDialogRecents.Show();
	}

	/**
	 * GetRecentsByType first reloads with the old type filter, then ShowAll resets the constraint
	 * and reloads again; the missed toggle is unchecked afterwards so its look matches the
	 * unfiltered list.
	 */
	protected static void ClearCallLogs()
	{
		AppDb appDb = AppDb.getInstance();
		appDb.getWritableDatabase().delete("Recent_Calls", null, null);		
		RecentsFragment.GetRecentsByType();
		ShowAll();
		toggleButtonShowCallsMissed.setChecked(false);
		toggleButtonShowCallsMissed.setBackgroundResource(R.drawable.menu_recent_missed);
	}

	/**
	 * Unchecks the search toggle even when the bar was already hidden, keeping the button in step
	 * with the bar.
	 */
	protected void HideSearchBarIfVisible()
	{
		if(IsSearchVisible())
		{
			ToggleShowSearch();
		}

		toggleButtonSearch.setChecked(false);
	}

	public static void DeleteRecents()
	{
		// Only shows the confirmation; rows are deleted later, in
		// AlertDialogClearCallLogs.Confirm.
		AlertDialogClearCallLogs alertDialog = new AlertDialogClearCallLogs(MainActivity.instance, null,MainActivity.Text_Erase_Call_History);
		alertDialog.Show();
	}

	public static void HideIconsDuringSearch()
	{
		buttonDeleteRecents.setVisibility(View.GONE);
	}

	public static void ShowIconsAfterSearch()
	{
		buttonDeleteRecents.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Menu item ids 0 and 1 follow the array order, but the selection handler matches items by
		// title, not by id.
		if (v.getId() == R.id.expandableListViewRecents) {

			String[] menuItems = new String[]{MENU_ITEM_ADD_TO_CONTACTS,MENU_ITEM_DELETE};

			for (int i = 0; i<menuItems.length; i++) {
				menu.add(0, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The chosen item is matched against the two static labels; any other item returns false
		// so another handler can take it.
		if(item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS)
		{
			// The number is read from the row's displayed text, not from the cursor.
			View view = info.targetView;
			TextView textViewPhoneNumber = (TextView)view.findViewById(R.id.textViewPhoneNumber);
			String phoneNumber = textViewPhoneNumber.getText().toString();
			this.SaveContact(phoneNumber);
		}
		else if(item.getTitle() == MENU_ITEM_DELETE)
		{
			// info.id is the adapter's row id, passed as a string; UpdateScreen then reloads with
			// the current type filter.
			Session.DeleteCallFromDb("" + info.id);
			UpdateScreen();
		}
		else
		{
			return false;
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Puts the dialpad back into the minimized or restored state recorded in MainActivity
		// before the list is reloaded.
		if(MainActivity.IsDialpadMinimzed)
		{
			DialpadFragment.MinimizeDialpad();
		}
		else
		{
			DialpadFragment.RestoreDialpad();
		}

		GetRecentsByType();	
		
		UserNotification.ClearNotificationsByType(getActivity(), 10);
		UserNotification.ResetMissedCalls();
	}

	@Override
	public void onPause()
	{
		// Hides the soft keyboard and closes the list cursor before the fragment pauses. The
		// cursor is shared: once a newer recents list has taken it, it is that list's to close.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (recentsFragment == this)
			CloseDb();
		super.onPause();
	}
	
	protected void FilterRecents(String search)
	{
		this.GetRecentsByNumber(search);
	}
	
	public void SaveContact(String phoneNumber)
	{
		// The flag is set even when no activity can handle the intent, in which case nothing is
		// launched.
		Session.contactsChanged = true;

		Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
		addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

		if(MainActivity.CanHandleIntent(addContactIntent))
		{
			startActivityForResult(addContactIntent, Session.PICK_CONTACT_CODE);
		}
	}
	
	public static boolean IsSearchVisible()
	{
		// Returns false before onCreateView has assigned the bar.
		return linearLayoutFilter != null && linearLayoutFilter.getVisibility() != View.GONE;
	}
	
	protected static void ShowKeyboard()
	{
		if(editTextFilter != null)
		{
			// Switches to numeric input each time the keyboard is shown, replacing the text input
			// type set in onCreateView.
			editTextFilter.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputMethodManager imm = (InputMethodManager) MessageConversationsFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editTextFilter.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	protected static void HideKeyboard()
	{
		if(editTextFilter != null)
		{
			InputMethodManager im = (InputMethodManager) MessageConversationsFragment.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(editTextFilter.getWindowToken(), 0);
		}
	}
	
	public static void ToggleShowSearch()
	{
		// Showing makes the bar visible, focuses it and forces the keyboard; hiding drops the
		// keyboard first and then clears the text, which refilters the list to all rows.
		if(!IsSearchVisible())
        {
        	linearLayoutFilter.setVisibility(View.VISIBLE);
        	editTextFilter.requestFocus();
        	ShowKeyboard();
        }
        else
        {
        	HideKeyboard();
        	linearLayoutFilter.setVisibility(View.GONE);
        	editTextFilter.setText("");
        }
	}
	
	public void MakeCall(String phoneNumber)
	{
		// Short-circuit: PromptForCountryCode runs only when AlertNoCredit returns false, and the
		// call is placed only when both return false.
		if(MainActivity.AlertNoCredit(null, this,phoneNumber) || PromptForCountryCode(phoneNumber))
		{
			return;
		}
		else
		{
			MainActivity.CreateCall(MainActivity.getInstance(), phoneNumber,true);
		}
	}
	
	private static boolean PromptForCountryCode(String numberDialled)
	{
		boolean result = false;
		
		int countryCode = Preferences.getInt(Preference.CountryCode);

		// A stored value of 0 brings up the country-code prompt and keeps the dialled number in
		// ServerHub.callDetails, and returning true stops MakeCall.
		if (countryCode == 0)
		{
			MainActivity.ShowMessageAskForCountryCode(MainActivity.getInstance(),1);
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
			result = true;
		}
		
		return result;
	}

	protected static void GetRecentsByType()
	{
		try
		{
			// The list lets go of its adapter before the cursor it reads is closed below.
			expandableListViewRecents.setAdapter((BaseExpandableListAdapter) null);
			// For example, "" gives "%%" and matches every row, while "Missed" matches any Type
			// containing that text.
			String[] constraints = {"%"+CallTypeConstraint+"%"};

			db = AppDb.getInstance();

			if (recentCallCursor != null)
			{
				recentCallCursor.close();
			}
			// The filter is bound as a query argument; only the constant row limit is joined into
			// the SQL text.
			recentCallCursor = db.getReadableDatabase().rawQuery("SELECT _id, Type, Number, Date, Duration, Units, Data_Used FROM Recent_Calls WHERE Type LIKE ? ORDER BY Date DESC LIMIT " + maxEntries,constraints);

			// With no activity, the new cursor stays open while the list has no adapter, until the
			// next query or CloseDb.
			if (recentsFragment.getActivity() != null) 
			{		    
				recentCallsAdapter = new RecentCallsAdapter(recentsFragment.getActivity(),recentsFragment.getActivity(), recentCallCursor);
				expandableListViewRecents.setAdapter(recentCallsAdapter);		    
				// A fresh listener is added on each load, so previousGroup starts over at -1.
				// Expanding group 2 and then group 5 collapses 2, leaving one group open at a
				// time.
				expandableListViewRecents.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
				{
					int previousGroup = -1;

					@Override
					public void onGroupExpand(int groupPosition)
					{
						if(previousGroup != groupPosition)
						{
							expandableListViewRecents.collapseGroup(previousGroup);
						}
						previousGroup = groupPosition;
					}
				});
			}		
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Error contacting Db", ex);
		}
	}
	
	protected void GetRecentsByNumber(String number)
	{
		try
		{
			// An empty search gives "%%" and lists every row; the adapter is not detached first,
			// unlike GetRecentsByType.
			String[] constraints = {"%"+number+"%"};

			db = AppDb.getInstance();

			if (recentCallCursor != null)
			{
				recentCallCursor.close();
			}
			recentCallCursor = db.getReadableDatabase().rawQuery("SELECT _id, Type, Number, Date, Duration, Units, Data_Used FROM Recent_Calls WHERE Number LIKE ? ORDER BY Date DESC LIMIT " + maxEntries,constraints);

			if (getActivity() != null) 
			{		    
				recentCallsAdapter = new RecentCallsAdapter(getActivity(),getActivity(), recentCallCursor);
				expandableListViewRecents.setAdapter(recentCallsAdapter);		    
				expandableListViewRecents.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
				{
					int previousGroup = -1;

					@Override
					public void onGroupExpand(int groupPosition)
					{
						if(previousGroup != groupPosition)
						{
							expandableListViewRecents.collapseGroup(previousGroup);
						}
						previousGroup = groupPosition;
					}
				});
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Error contacting Db", ex);
		}
	}
	
	/**
	 * Does nothing if the list was never created, and any exception is logged instead of reaching
	 * the caller.
	 */
	public static void UpdateScreen()
	{
		try
		{
			if (expandableListViewRecents != null)
			{
				GetRecentsByType();

				if (recentCallsAdapter != null && recentsFragment.getActivity() != null)
				{
					recentCallsAdapter.notifyDataSetChanged();
				}
			}
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	
	/**
	 * One listener handles both buttons; only the positive answer deletes anything.
	 */
	public void ClearLogs(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Text_Erase_Call_History).setPositiveButton(MainActivity.Text_Yes, clearLogClickListener)
		.setNegativeButton(MainActivity.Text_No, clearLogClickListener).show();
	}

	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int response)
		{
			switch (response)
			{
			case DialogInterface.BUTTON_POSITIVE:
				db = AppDb.getInstance();
				db.getWritableDatabase().delete("Recent_Calls", null, null);
				// Reloads with the current type filter and leaves the missed toggle as it is,
				// unlike ClearCallLogs.
				GetRecentsByType();
				break;
			}
		}
	};
	
	
	/**
	 * Nulls the field only when it closes an open cursor; a cursor that is already closed stays
	 * referenced.
	 */
	public void CloseDb()
	{
		if (recentCallCursor != null)
		{
			if(!recentCallCursor.isClosed())
			{
				recentCallCursor.close();
				recentCallCursor = null;
			}
		}
	}

	
	public static void ShowMissed()
	{
		// Any row whose Type contains "Missed" passes the filter.
		CallTypeConstraint = "Missed";
		UpdateScreen();
	}
	
	public static void ShowAll()
	{
		CallTypeConstraint = "";
		UpdateScreen();
	}
	
	/**
	 * Always returns true once the dialog is shown; the OK handler has no body, so the button only
	 * closes the dialog.
	 */
	public boolean ShowMessageWithOk(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		TextView textView = new TextView(getActivity());
		textView.setText(message);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(textView);
		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int response)
			{
			}
		});
		builder.show();

		return true;
	}
	
	/**
	 * Relabels the confirm button with the delete text; Confirm runs the base behaviour first and
	 * then erases every row through ClearCallLogs.
	 */
	protected static class AlertDialogClearCallLogs extends AlertDialogConfirmCancel
	{
		public AlertDialogClearCallLogs(Activity activity, String title, String message)
		{
			super(activity, title, message);
			buttonOk.setText(MainActivity.Text_Delete);
		}

		@Override
		public void Confirm()
		{
			super.Confirm();
			ClearCallLogs();			
		}

		@Override
		public void Cancel()
		{
			super.Cancel();
		}

	}
}
