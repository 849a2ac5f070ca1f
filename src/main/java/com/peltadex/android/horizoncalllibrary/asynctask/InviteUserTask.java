/*
 * The constructor builds the invitation text from string resources once, doInBackground turns the
 * contact number into a numeric destination and sends the text through ServerHub_v2, and
 * onPostExecute turns the returned NodeStatus into a message for the user.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;

/**
 * Invites a contact who is not an app user: the invitation text (Text_SMSInvite and its link) goes
 * to the number as an SMS through the node's SMS gateway.
 */
public class InviteUserTask extends AbstractWeakReferenceAsyncTask<String, Void, NodeStatus>
{
	private static final String logTag = InviteUserTask.class.getName();

	protected final String contactNumber;
	protected final String inviteText;

	public InviteUserTask(Activity activity, String contactNumber)
	{
		super(activity, false);
		this.contactNumber = contactNumber;
		this.inviteText = Session.ReplaceAppName(activity.getString(R.string.Text_SMSInvite)) + " "
				+ activity.getString(R.string.Text_SMSInvite_Url);
	}

	@Override
	protected NodeStatus doInBackground(String... params)
	{
		if (!Session.IsOnline())
		{
			return NodeStatus.NotConnected;
		}
		try
		{
			// The number is cleaned, the dialling rules are applied, then anything that cannot be
			// part of a long is removed; a result that still does not parse ends in the catch as
			// NodeStatus.Error.
			String dialled = ServerHub.callDetails.ApplyDiallingRules(Session.ReplaceInvalidDigits(contactNumber));
			long destination = Long.parseLong(Session.RemoveInvalidLongDigits(dialled));
			return ServerHub_v2.V2_PutUserSMS(destination, inviteText);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Could not send the invitation to " + contactNumber, ex);
			return NodeStatus.Error;
		}
	}

	@Override
	protected void onPostExecute(NodeStatus result)
	{
		super.onPostExecute(result);
		// Success, OK_ExtraCost included, shows nothing, and nothing is shown once the activity is
		// gone or finishing.
		if (result == NodeStatus.OK || result == NodeStatus.OK_ExtraCost || ActivityIsNull() || GetActivity().isFinishing())
		{
			return;
		}
		if (result == NodeStatus.NoCredit || result == NodeStatus.OutOfCredit)
		{
			MainActivity.ShowMessageOutOfCredit(GetActivity(), AppStrings.Error_Out_Of_Credit);
		}
		else if (result == NodeStatus.InsufficientCreditExpired)
		{
			MainActivity.ShowMessageCreditExpired(GetActivity());
		}
		else if (result == NodeStatus.NotConnected)
		{
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Error_No_Connection);
		}
		else
		{
			// Every other status, Error included, shows the generic upload failure.
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Error_Upload_Failed);
		}
	}
}
