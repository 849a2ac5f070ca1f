package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;

import java.util.ArrayList;

/**
 * Data message upload started from a conversation screen: while it runs, the message's row in the
 * list (when given and on screen) shows the sending progress bar instead of the send button.
 */
public class DataMessageUploaderMessaging extends V2_DataMessageUploader implements ListViewUpdater
{
	protected final ListView listView;

	public DataMessageUploaderMessaging(Activity activity, ListView listView, long rowId, String destinationExt, String message, byte type,
			String reference, String from, long messageId)
	{
		super(activity, rowId, destinationExt, message, type, reference, from, messageId);
		this.listView = listView;
	}

	public DataMessageUploaderMessaging(Activity activity, long rowId, IDbMessage dbMessage, long messageId)
	{
		super(activity, rowId, dbMessage, messageId);
		this.listView = null;
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
		if (listView != null)
		{
			UpdateRowView(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		ResetRowView();
		UpdateMessage();
		super.onPostExecute(result);
	}

	@Override
	public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex)
	{
		ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
		viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.VISIBLE));
		viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
		ListViewHelper.DrawRow(rowId, listView, firstVisibleIndex, lastVisibleIndex, viewProfiles);
	}

	@Override
	public void ResetRowView()
	{
		if (listView == null)
		{
			return;
		}
		ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
		viewProfiles.add(new ProgressBarProfile(R.id.progressBarSending, View.GONE));
		ListViewHelper.DrawRow(rowId, listView, listView.getFirstVisiblePosition(), listView.getLastVisiblePosition(), viewProfiles);
	}

	/**
	 * The row's status is written by the base class once the node has answered.
	 */
	@Override
	public void UpdateMessage()
	{
	}
}
