/*
 * Sends a text as an SMS to a phone number through ServerHub_v2.V2_PutUserSMS in the background.
 * The number is cleaned, run through the dialling rules, and parsed to a long. An OK or
 * OK_ExtraCost status updates the conversation's last-active time. Any exception, including a
 * number that does not parse, ends as -2.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;

/**
 * Sends a text as an SMS through the node's SMS gateway (PutSms). The result is the node status
 * byte, or -2 when offline or on error.
 */
public class V2_SMSUploader extends AbstractUploader<Void, String, Integer>
{
	private static final String logTag = V2_SMSUploader.class.getName();

	public V2_SMSUploader(Activity activity, long rowId, String destinationExt, String message, String from)
	{
		// An SMS has no message id here, so 0 is passed.
		super(activity, rowId, destinationExt, message, from, 0L);
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		isRunning = true;
		int result = -2;
		try
		{
			if (!Session.IsOnline())
			{
				return result;
			}
			publishProgress(String.valueOf(rowId));
			// Dialling rules are applied before digits are stripped for parsing, so the rules see
			// the number after only ReplaceInvalidDigits has run.
			String dialled = ServerHub.callDetails.ApplyDiallingRules(Session.ReplaceInvalidDigits(destinationExt));
			long destination = Long.parseLong(Session.RemoveInvalidLongDigits(dialled));
			NodeStatus status = ServerHub_v2.V2_PutUserSMS(destination, message);
			result = status.getProtocolValue();
			if (status == NodeStatus.OK || status == NodeStatus.OK_ExtraCost)
			{
				UpdateConversationLastActive(destinationExt);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error sending SMS to " + destinationExt, ex);
			result = -2;
		}
		finally
		{
			isRunning = false;
		}
		return result;
	}
}
