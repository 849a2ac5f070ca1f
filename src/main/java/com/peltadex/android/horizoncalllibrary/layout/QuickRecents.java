/*
 * Builds one button per recent number when constructed. GetRecentNumbers queries the app database;
 * the constructor labels each button with the name for its number and wires it to Send. Send hands
 * the chooser's extras and that number to QuickMessageSender, then finishes the chooser. If the
 * layout has no recents container, the numbers are still read but no buttons are added.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;

import java.util.ArrayList;
import java.util.List;

/**
 * The most recent one-to-one conversations, offered as quick recipients in the quick contact
 * chooser (R.id.linearLayoutRecentContacts). Tapping one sends the chooser's content to that
 * number and closes the chooser.
 */
public class QuickRecents
{
	private static final String logTag = QuickRecents.class.getName();
	protected static final int MAX_RECENTS = 5;

	protected final QuickContactChooserActivity activity;
	/**
	 * Filled once in the constructor; its newest-first order is the order of the buttons.
	 */
	protected final List<String> numbers;

	public QuickRecents(QuickContactChooserActivity activity)
	{
		this.activity = activity;
		this.numbers = GetRecentNumbers();

		LinearLayout linearLayoutRecentContacts = (LinearLayout)activity.findViewById(R.id.linearLayoutRecentContacts);
		if (linearLayoutRecentContacts != null)
		{
			// The number is final so each listener captures its own iteration's value.
			for (final String number : numbers)
			{
				Button button = new Button(activity);
				button.setText(Session.GetNameFromPhoneNumber(number, true));
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Send(number);
					}
				});
				linearLayoutRecentContacts.addView(button, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	protected void Send(String number)
	{
		QuickMessageSender quickMessageSender = new QuickMessageSender(activity.getExtras(), number, activity);
		quickMessageSender.send();
		// Closes the chooser once the message has been handed to send().
		activity.finish();
	}

	/**
	 * Numbers of the chats without a group name, newest first, at most MAX_RECENTS.
	 */
	protected static List<String> GetRecentNumbers()
	{
		List<String> result = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			// Joins each chat to its group and keeps only chats whose PrettyName is NULL or equal
			// to the bound argument. Ordering by Date descending before LIMIT makes the
			// MAX_RECENTS rows kept the newest ones.
			String query = "SELECT " + AppDb.GetTableColumn("Groups", "Number") + " FROM Chats, Groups WHERE "
					+ AppDb.GetTableColumn("Chats", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") + " AND ("
					+ AppDb.GetTableColumn("Chats", "PrettyName") + " IS NULL OR "
					+ AppDb.GetTableColumn("Chats", "PrettyName") + "=?) ORDER BY "
					+ AppDb.GetTableColumn("Chats", "Date") + " DESC LIMIT " + MAX_RECENTS;
			// The one argument fills the ? of the PrettyName test, so chats whose name equals it
			// are treated as unnamed along with NULL ones.
			cursor = AppDb.getInstance().getReadableDatabase().rawQuery(query, new String[] { "" });
			while (cursor.moveToNext())
			{
				String number = cursor.getString(0);
				// Null or empty numbers are dropped after the LIMIT, so fewer than MAX_RECENTS
				// numbers can come back even when older chats have one.
				if (number != null && number.length() > 0)
				{
					result.add(number);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged and the numbers read so far are returned, so the caller gets a
			// possibly empty list, never null.
			Session.logMessage(logTag, "Error reading recent chats", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}
}
