package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.ProgressDialog;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.ReregisterActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

/**
 * Re-registers an existing account on this device from its number and PIN: the number becomes
 * the user ext and the PIN the user PIN, and a re-register request (context Activation) goes to
 * the node, which checks them through the request signature. On success the activity finishes
 * the activation; on failure the previous ext and PIN are put back.
 */
public class ReregisterTask extends AbstractWeakReferenceAsyncTask<Void, Void, NodeStatus>
{
	private static final String logTag = ReregisterTask.class.getName();

	protected final ReregisterActivity reregisterActivity;
	protected final String number;
	protected final String pin;
	protected ProgressDialog progressDialog;

	public ReregisterTask(ReregisterActivity activity, String number, String pin)
	{
		super(activity, false);
		this.reregisterActivity = activity;
		this.number = number;
		this.pin = pin;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		ReregisterActivity.inProgress = true;
		if (ActivityNotNull() && !GetActivity().isFinishing())
		{
			progressDialog = new ProgressDialog(GetActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(AppStrings.Text_Please_Wait);
			progressDialog.show();
		}
	}

	@Override
	protected NodeStatus doInBackground(Void... params)
	{
		long userExt;
		long userPin;
		try
		{
			userExt = Long.parseLong(Session.RemoveLeadingZeroes(Session.RemoveInvalidLongDigits(Session.ReplaceInvalidDigits(number))));
			userPin = Long.parseLong(pin.trim());
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Number or PIN is not numeric", ex);
			return NodeStatus.WrongPin;
		}
		if (!Session.IsOnline())
		{
			return NodeStatus.NotConnected;
		}

		long previousExt = Preferences.getLong(Preference.UserExt);
		long previousPin = Preferences.getLong(Preference.UserPIN);
		Preferences.setLong(Preference.UserExt, userExt);
		Preferences.setLong(Preference.UserPIN, userPin);

		NodeStatus status;
		try
		{
			status = ServerHub_v2.V2_RegisterRequest(userExt, false, true, RegistrationContext.Activation);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Re-registration failed", ex);
			status = NodeStatus.Error;
		}
		if (status != NodeStatus.OK)
		{
			Preferences.setLong(Preference.UserExt, previousExt);
			Preferences.setLong(Preference.UserPIN, previousPin);
		}
		return status;
	}

	@Override
	protected void onPostExecute(NodeStatus result)
	{
		super.onPostExecute(result);
		ReregisterActivity.inProgress = false;
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		if (result == NodeStatus.OK)
		{
			reregisterActivity.ActivateApp();
			if (!reregisterActivity.isFinishing())
			{
				reregisterActivity.finish();
			}
		}
		else if (ActivityNotNull() && !GetActivity().isFinishing())
		{
			String message = result == NodeStatus.NotConnected ? AppStrings.Error_No_Connection : AppStrings.Text_Wrong_PIN;
			MainActivity.ShowMessageWithOk(GetActivity(), message);
		}
	}
}
