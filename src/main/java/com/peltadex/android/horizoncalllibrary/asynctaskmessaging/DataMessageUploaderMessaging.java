package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;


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
