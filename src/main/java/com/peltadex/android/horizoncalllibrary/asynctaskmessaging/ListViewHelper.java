package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ConfigureView;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;

import java.util.ArrayList;

/**
 * Finds the on-screen view of a database row in a cursor-backed list and applies view profiles to
 * it.
 */
public class ListViewHelper
{
	private static final String logTag = ListViewHelper.class.getName();

	/**
	 * The child view showing the row whose cursor column 0 (_id) equals rowId, searched between
	 * the given visible positions; null when that row is not on screen.
	 */
	public static View GetRowView(long rowId, AbsListView listView, int firstVisibleIndex, int lastVisibleIndex)
	{
		if (listView == null)
		{
			return null;
		}
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			Object item = listView.getItemAtPosition(i);
			if (item instanceof Cursor)
			{
				Cursor cursor = (Cursor) item;
				if (!cursor.isClosed() && cursor.getLong(0) == rowId)
				{
					return listView.getChildAt(i - firstVisibleIndex);
				}
			}
		}
		return null;
	}

	/**
	 * Applies the profiles to the row's view when it is on screen; does nothing otherwise.
	 */
	public static void DrawRow(long rowId, AbsListView listView, int firstVisibleIndex, int lastVisibleIndex, ArrayList<BaseViewProfile> viewProfiles)
	{
		View rowView = GetRowView(rowId, listView, firstVisibleIndex, lastVisibleIndex);
		if (rowView == null)
		{
			return;
		}
		try
		{
			ConfigureView configureView = new ConfigureView(rowView, viewProfiles);
			configureView.Run();
		}
		catch (IllegalArgumentException ex)
		{
			Session.logMessage(logTag, "Tried to configure a missing view", ex);
		}
	}

	/**
	 * An uploading message's row: the sending progress bar shows and the send bar hides.
	 */
	public static void DrawSending(long rowId, AbsListView listView, int firstVisibleIndex, int lastVisibleIndex)
	{
		ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
		viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.VISIBLE));
		viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
		DrawRow(rowId, listView, firstVisibleIndex, lastVisibleIndex, viewProfiles);
	}

	/**
	 * The upload has ended: the row's sending progress bar hides. Does nothing without a list.
	 */
	public static void DrawSent(long rowId, AbsListView listView)
	{
		if (listView == null)
		{
			return;
		}
		ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
		viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.GONE));
		DrawRow(rowId, listView, listView.getFirstVisiblePosition(), listView.getLastVisiblePosition(), viewProfiles);
	}
}
