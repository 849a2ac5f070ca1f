package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.uploader.V2_SMSUploader;


/**
 * SMS upload started from a conversation screen; the message's row shows the sending progress
 * bar while it runs.
 */
public class V2_SMSUploaderMessaging extends V2_SMSUploader implements ListViewUpdater
{
	private static final String logTag = V2_SMSUploaderMessaging.class.getName();

	protected final ListView listView;
	/** Number of SMS parts the text is split into (1 when not given). */
	protected final int smsParts;

	public V2_SMSUploaderMessaging(Activity activity, ListView listView, long rowId, String destinationExt, String message, String from)
	{
		this(activity, listView, rowId, destinationExt, message, from, 1);
	}

	public V2_SMSUploaderMessaging(Activity activity, ListView listView, long rowId, String destinationExt, String message, String from, int smsParts)
	{
		super(activity, rowId, destinationExt, message, from);
		this.listView = listView;
		this.smsParts = smsParts;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		Session.logMessage(logTag, "Sending SMS of " + smsParts + " part(s) to " + destinationExt);
		return super.doInBackground(params);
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
		ListViewHelper.DrawSending(rowId, listView, firstVisibleIndex, lastVisibleIndex);
	}

	@Override
	public void ResetRowView()
	{
		ListViewHelper.DrawSent(rowId, listView);
	}

	/**
	 * The row's status is written by the base class once the node has answered.
	 */
	@Override
	public void UpdateMessage()
	{
	}
}
