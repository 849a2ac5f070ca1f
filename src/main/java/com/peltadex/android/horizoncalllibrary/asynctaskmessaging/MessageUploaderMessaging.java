package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

import android.app.Activity;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;

/**
 * Upload of a typed text message (or e-mail, with setEmailTo) from a conversation screen.
 */
public class MessageUploaderMessaging extends DataMessageUploaderMessaging
{
	public MessageUploaderMessaging(Activity activity, ListView listView, long rowId, String destinationExt, String message, String from, long messageId)
	{
		super(activity, listView, rowId, destinationExt, message, DataMessageSegmentType.Text.getProtocolValue(), "", from, messageId);
	}
}
