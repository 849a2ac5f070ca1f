/*
 * The constructor builds the https address from resources, Execute checks the number and PIN,
 * sends them as headers and shows a progress dialog, and HandleResponse closes the dialog and
 * sorts the reply by its prefix. Only a reply that parses in StoreCredentials changes the
 * preferences and server address; the activation steps then run on the UI thread.
 * ReregisterActivity.inProgress is shared state: Execute sets it, and the dialog's dismiss
 * listener clears it together with StopLoading.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.ReregisterActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.DefaultHttpClientWebRequest;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Re-registers an existing account on this device from its number and PIN through the activation
 * host's migration page (headers cli, pin, deviceType), as ProvisioningActivity migrates a user.
 * The reply line (subscriber id;PIN;node id;terminal id;billing id;pin1;pin2;pin3;base port;
 * show top-up;lat;long;SIP domain[;mobile number]) is stored as ProvisioningActivity stores it; then
 * the activity activates the app and closes. A refusal shows the server's reason.
 */
public class ReregisterTask extends DefaultHttpClientWebRequest
{
	private static final String logTag = ReregisterTask.class.getName();

	protected final ReregisterActivity reregisterActivity;
	protected final String number;
	protected final String pin;
	protected ProgressDialog progressDialog;

	public ReregisterTask(ReregisterActivity activity, String number, String pin)
	{
		super(activity, MigrationAddress(activity));
		this.reregisterActivity = activity;
		this.number = number;
		this.pin = pin;
	}

	/**
	 * The activation_port resource falls back to 443 when it is not an integer; a malformed
	 * address is rethrown unchecked, so the constructor fails instead of building a task without a
	 * target.
	 */
	private static URI MigrationAddress(ReregisterActivity activity)
	{
		int port;
		try
		{
			port = Integer.parseInt(activity.getString(R.string.activation_port));
		}
		catch (Exception ex)
		{
			port = 443;
		}
		try
		{
			return new URI("https", null, activity.getString(R.string.activation_host), port, activity.getString(R.string.migration_page), null, null);
		}
		catch (URISyntaxException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	/** Sends the request; a number or PIN that is not numeric is refused here as a wrong PIN. */
	public void Execute()
	{
		long userExt;
		long userPin;
		try
		{
			// Any exception while parsing, such as a PIN with letters, is answered with the
			// wrong-PIN message and nothing is sent.
			userExt = Long.parseLong(Session.RemoveLeadingZeroes(Session.RemoveInvalidLongDigits(Session.ReplaceInvalidDigits(number))));
			userPin = Long.parseLong(pin.trim());
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Number or PIN is not numeric", ex);
			ShowMessageWithOk(Error_Wrong_PIN);
			return;
		}
		Map<String, String> headers = new HashMap<String, String>(3);
		// Headers carry the parsed values, so a PIN typed as " 0042 " is sent as "42".
		headers.put("cli", String.valueOf(userExt));
		headers.put("pin", String.valueOf(userPin));
		headers.put("deviceType", "APK");
		// Set before the dialog appears and cleared only by its dismiss listener.
		ReregisterActivity.inProgress = true;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(activity.getString(R.string.Text_Please_Wait));
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				ReregisterActivity.inProgress = false;
				StopLoading();
			}
		});
		if (!activity.isFinishing())
			progressDialog.show();
		Send(headers);
	}

	@Override
	protected void HandleResponse(String response)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Dismissal is posted to the UI thread; the dismiss listener then clears
				// inProgress and calls StopLoading.
				progressDialog.dismiss();
			}
		});
		// The error prefixes are tested first, and any other reply is treated as a credentials
		// line.
		if (response.startsWith(WRONGPARAMETERS))
			ShowMessageWithOk(Error_Wrong_PIN);
		else if (response.startsWith(TRYAGAIN))
			ShowMessageWithOk(activity.getString(R.string.Error_Try_Again));
		else if (response.startsWith(NEGATIVE))
		{
			String[] parts = response.split(";");
			// A refusal shows the second semicolon-separated field, or an empty message when the
			// reply has none.
			ShowMessageWithOk(parts.length > 1 ? parts[1] : "");
		}
		else if (!StoreCredentials(response.split(";")))
			ShowMessageWithOk(Error_Server_Error);
		else
		{
			// Read before IsV2 is set, so the database is cleaned only when the device was not yet
			// on v2.
			final boolean shouldCleanDb = !Preferences.getBoolean(Preference.IsV2);
			Preferences.setBoolean(Preference.IsV2, true);
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (shouldCleanDb)
						AppDb.CleanDb();
					RegistrationThread_v2.setRegistrationContext(RegistrationContext.Activation);
					MainActivity.triggerReregistration();
					reregisterActivity.ActivateApp();
					if (!reregisterActivity.isFinishing())
						reregisterActivity.finish();
				}
			});
		}
	}

	/** The same settings ProvisioningActivity writes from a provisioning line; false if it does not parse. */
	protected boolean StoreCredentials(String[] values)
	{
		long nodeId, subscriberId, subscriberPin, billingId, pin1, pin2, pin3;
		byte showTopUp;
		try
		{
			// Thirteen fields are required: 0 subscriber id, 1 PIN, 2 node id, 3 terminal id kept
			// as text, 4 billing id, 5 to 7 terminal pins, 8 base port, 9 show top-up, 10 and 11
			// coordinates; field 12 is counted but not read here.
			if (values.length < 13)
				return false;
			nodeId = Long.parseLong(values[2]);
			subscriberId = Long.parseLong(values[0]);
			subscriberPin = Long.parseLong(values[1]);
			billingId = Long.parseLong(values[4]);
			pin1 = Long.parseLong(values[5]);
			pin2 = Long.parseLong(values[6]);
			pin3 = Long.parseLong(values[7]);
			// Byte.valueOf also rejects values outside -128 to 127 with NumberFormatException,
			// which fails the whole line.
			showTopUp = Byte.valueOf(values[9]);
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid parameter format. Re-registration failed.", ex);
			return false;
		}
		// An optional fourteenth field holds the phone number; a bad one is logged and skipped
		// without failing the line.
		if (values.length > 13)
		{
			try
			{
				Preferences.setLong(Preference.PhoneNumber, Long.valueOf(values[13]));
			}
			catch (NumberFormatException ex)
			{
				Session.logMessage(logTag, "Invalid phoneNumber", ex);
			}
		}
		// Nothing is written until every required field has parsed, so a rejected line leaves the
		// stored settings as they were.
		Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
		// The server addresses follow from the node id and are kept both in ServerHub and in the
		// preferences below.
		ServerHub.ServerIP = DNSHelper.ipFromNodeId(nodeId);
		ServerHub.ServerIPFailover = DNSHelper.failoverIpFromNodeId(nodeId);
		Preferences.setLong(Preference.NodeID, nodeId);
		Preferences.setLong(Preference.UserExt, subscriberId);
		Preferences.setLong(Preference.UserPIN, subscriberPin);
		Preferences.setString(Preference.TerminalID, values[3]);
		Preferences.setLong(Preference.BillingID, billingId);
		Preferences.setLong(Preference.TerminalPin1, pin1);
		Preferences.setLong(Preference.TerminalPin2, pin2);
		Preferences.setLong(Preference.TerminalPin3, pin3);
		Preferences.setLong(Preference.UserCID, 0);
		Preferences.setString(Preference.UserDIDList, "");
		Preferences.setBoolean(Preference.CaptureSMS, true);
		Preferences.setBoolean(Preference.SendTypingAndSeen, true);
		Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
		Preferences.setInt(Preference.RejoinPause, 2);
		Preferences.setInt(Preference.SendReceivedDelta, 60000);
		Preferences.setBoolean(Preference.AllowFailover, true);
		// Any nonzero show-top-up value counts as true.
		Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, showTopUp != 0);
		Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
		Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
		try
		{
			// The base port falls back to 3000 and each coordinate to 0 when its field is not a
			// number; none of these fail the line.
			Preferences.setInt(Preference.BasePort, Integer.parseInt(values[8]));
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Base Port was not an integer", ex);
			Preferences.setInt(Preference.BasePort, 3000);
		}
		try
		{
			Preferences.setFloat(Preference.GPSLatitude, Float.parseFloat(values[10]));
		}
		catch (NumberFormatException ex)
		{
			Preferences.setFloat(Preference.GPSLatitude, 0);
		}
		try
		{
			Preferences.setFloat(Preference.GPSLongitude, Float.parseFloat(values[11]));
		}
		catch (NumberFormatException ex)
		{
			Preferences.setFloat(Preference.GPSLongitude, 0);
		}
		return true;
	}
}
