/*
 * Sends a registration request built from a voucher code, a dialling prefix and a phone number to
 * the register page named in the app's resources, and turns the JSON reply into a status code.
 * GetPostData builds the request body, ParseJSONArray passes each reply element to
 * ParseJSONObject, and onPostExecute shows a dialog for any code other than 200. The static
 * Text_Response holds the last server text and is shared by every instance. ParseValues is
 * separate from that path: it writes a provisioned node's server addresses and terminal settings
 * to Preferences and ServerHub, then triggers reregistration and the ActivateApp hook.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to Send auto-provision parameters to the accounts server
 * and receives a response; terminal credentials are stored through ParseValues.
 */
public class RegisterTask extends AbstractRESTfulTask
{
	protected static final String Response_Success = "Success";
	protected static final String Response_Error = "Error";


	protected static final String RegisterPage;

	protected static final String BrandName = "BrandName";
	
	protected static final String HeaderPhoneNumber = "PhoneNumber";
	protected static final String HeaderVoucherCode = "VoucherCode";
	protected static final String HeaderDeviceId = "DeviceId";
	protected static final String HeaderText = "Text";
	protected static final String HeaderDownloadToken = "DownloadToken";
	protected static final String HeaderResult = "Result";
	
	/**
	 * Static, so one value is shared by all instances and kept between tasks; it starts as the
	 * no-internet text and changes only when a reply carries a readable Text field.
	 */
	protected static String Text_Response = AppStrings.Text_No_Internet_Connection;

	protected String voucherCode = null;
	protected String phoneNumber = null;
	protected String prefix = null;

	/**
	 * Runs when the class is first loaded, so MainActivity.getInstance() must already return a
	 * live activity whose resources can be read.
	 */
	static
	{
		RegisterPage = MainActivity.getInstance().getResources().getString(R.string.register_page);
	}

	private final String logTag = RegisterTask.class.getName();

	public RegisterTask(Activity activity, String voucherCode, String prefix, String phoneNumber)
	{
		super(activity, RegisterPage, true);
		this.voucherCode = voucherCode;
		this.prefix = prefix;
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		// A result of 200 shows nothing; every other code shows exactly one dialog, and only if
		// the activity is still present and not finishing.
		if(result.intValue() != 200)
		{
			// -2 comes from ParseJSONObject when the reply is not Success and no text is
			// available, so a fixed server-error message is shown.
			if(result.intValue() == -2)
			{
				if (activity != null && !activity.isFinishing())
				{
					AlertDialogOk alertDialog = new AlertDialogOk(activity, "", Error_Server_Error);
					alertDialog.Show();
				}
			}
			else
			{
				// Any other failure code shows Text_Response, which is either the last server text
				// or the no-internet default.
				if (activity != null && !activity.isFinishing())
				{
					AlertDialogOk alertDialog = new AlertDialogOk(activity, "", Text_Response);
					alertDialog.Show();
				}
			}
		}
	}

	/**
	 * Each pass removes one leading "0", because replaceFirst removes the first zero and
	 * startsWith has just shown it is at the front: "0045" becomes "45" and "000" becomes "". The
	 * number must not be null.
	 */
	protected String RemoveLeadingZeros(String number)
	{
		// Strip leading zeros from the number
		while (number.startsWith("0"))
		{
			number = number.replaceFirst("0", "");
		}

		return number;
	}

	@Override
	protected JSONArray GetPostData() throws JSONException
	{
		JSONObject ht = new JSONObject();

		int downloadToken = Preferences.getInt(Preference.DownloadToken);
		NodeRequestHelper.GetPhoneData();
		
		// The prefix is joined to the number without its leading zeros: prefix "44" with "07700"
		// gives "447700". If the text is not numeric or is too long for a long, numberLong stays 0
		// and 0 is sent.
		String number = prefix + RemoveLeadingZeros(phoneNumber);
		long numberLong = 0;
		try{
			numberLong = Long.valueOf(number);
		}
		catch (NumberFormatException e)
		{
			Session.logMessage(logTag, "Invalid long for JSON param");
		}

		ht.put(HeaderVoucherCode, voucherCode);
		ht.put(HeaderPhoneNumber, numberLong);
		ht.put(HeaderDownloadToken, downloadToken);
		ht.put(BrandName, Session.BrandName);
		// DeviceId is always sent as 0 from this method.
		ht.put(HeaderDeviceId, 0);
		
		// The single request object is wrapped in a one-element array, which is the form
		// GetPostData returns.
		JSONArray a = new JSONArray();
		a.put(ht);
		return a;
	}

	@Override
	protected int ParseJSONArray(JSONArray a) throws JSONException
	{
		// Returns 200 for any array, including an empty one, whatever ParseJSONObject returns for
		// each element.
		for (int i = 0; i < a.length(); i++)
		{
			@SuppressWarnings("rawtypes")
			HashMap element = new HashMap();
			JSONObject jsonObject = a.getJSONObject(i);
			ParseJSONObject(jsonObject);	
		}
		return 200;
	}


	@Override
	protected int ParseJSONObject(JSONObject jsonObject) throws JSONException
	{
		// Result is required: if the key is missing, get throws a JSONException out of the method,
		// and a non-string value throws ClassCastException. Text is optional: if it is missing or
		// not a string, the error is logged and Text_Response keeps its earlier value.
		String result =  (String) jsonObject.get(HeaderResult);
		//Extract name/value pairs from the JSONObject

		try
		{
			String s =  (String) jsonObject.get(HeaderText);
			Text_Response = s;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Null message", ex);
		}

		// The match ignores case, so "success" also counts. A failure that has text shows it in a
		// dialog and still returns 200, so onPostExecute adds no second dialog.
		if(result.equalsIgnoreCase(Response_Success))
		{
			OnSuccessfulRegister();
		}
		else if(Text_Response != null)
		{
			ShowMessageWithOk(Text_Response);
		}
		else
		{
			return -2;
		}

		return 200;
	}


	/**
	 * Stores the provisioned node, terminal and user settings.
	 *
	 * @param usesGPC 
	 * @return 200 on success, -2 on an invalid parameter format
	 */
	protected int ParseValues(long nodeId, int newDeviceID, long userExt, long userPin, int userBroadcastGroup, String newTerminalID, long billingID, long sk1, long sk2, long sk3, int basePort, String gpsLatitude, String gpsLongitude, boolean usesGPC, long phoneNumber)
	{
		// resultCode starts at -2 and becomes 200 only after every step has run.
		// NumberFormatException is a subclass of IllegalArgumentException, so Java requires its
		// catch to come first. Either exception leaves -2.
		int resultCode = -2;
		try
		{
			// The primary and failover addresses are resolved from nodeId into ServerHub's static
			// fields first, and are written to Preferences further down.
			String ip = DNSHelper.ipFromNodeId(nodeId);
			ServerHub.ServerIP = ip;
			ip = DNSHelper.failoverIpFromNodeId(nodeId);
			ServerHub.ServerIPFailover = ip;

			Preferences.setLong(Preference.NodeID, nodeId);
			Preferences.setInt(Preference.DeviceID, newDeviceID);
			Preferences.setLong(Preference.UserExt, userExt);
			Preferences.setLong(Preference.UserPIN, userPin);

			Preferences.setString(Preference.TerminalID, newTerminalID);
			Preferences.setLong(Preference.BillingID, billingID);

			Preferences.setLong(Preference.TerminalPin1, sk1);
			Preferences.setLong(Preference.TerminalPin2, sk2);
			Preferences.setLong(Preference.TerminalPin3, sk3);
			
			Preferences.getBoolean(Preference.IsV2);
			// These settings are overwritten with fixed values on every provisioning, whatever
			// they held before.
			Preferences.setBoolean(Preference.IsV2, true);
			Preferences.setLong(Preference.UserCID, 0);
			Preferences.setString(Preference.UserDIDList, "");
			Preferences.setBoolean(Preference.CaptureSMS, true);
			Preferences.setBoolean(Preference.SendTypingAndSeen, true);
			Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
			Preferences.setInt(Preference.RejoinPause, 2);
			Preferences.setInt(Preference.SendReceivedDelta, 60000);

			Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, usesGPC);
			
			Preferences.setLong(Preference.PhoneNumber, phoneNumber);
			
			Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
			
			// A positive basePort is stored as given, for example 5060 stays 5060. Zero or a
			// negative value stores 3010.
			long newPort = 3010;
			if (basePort > 0)
			{
				newPort = basePort;
				try {
				Preferences.setInt(Preference.BasePort, (int)newPort);
				}
				catch (NumberFormatException e)
				{
					Session.logMessage(logTag, "Base Port was not an integer",e);
					newPort = 3000;
					Preferences.setInt(Preference.BasePort, (int)newPort);
				}
			}
			else
			{
				Preferences.setInt(Preference.BasePort, (int)newPort);
			}
			
			// A null latitude leaves the stored value untouched. Text that will not parse stores
			// 0: "51.5" stores 51.5f and "abc" stores 0. Longitude below follows the same rule.
			if (gpsLatitude != null)
			{
				try
				{
					float flatitude = Float.parseFloat(gpsLatitude);
					Preferences.setFloat(Preference.GPSLatitude, flatitude);
				}
				catch (NumberFormatException e)
				{
					Preferences.setFloat(Preference.GPSLatitude, 0);
				}
			}
			
			if (gpsLongitude != null)
			{
				try
				{
					float flongitude = Float.parseFloat(gpsLongitude);
					Preferences.setFloat(Preference.GPSLongitude, flongitude);
				}
				catch (NumberFormatException e)
				{
					Preferences.setFloat(Preference.GPSLongitude, 0);
				}
			}
		
			// Runs only after every preference above has been written, then calls the ActivateApp
			// hook.
			MainActivity.triggerReregistration();
			ActivateApp();
			resultCode = 200;
		} 
		catch (NumberFormatException e)
		{
			Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
			resultCode = -2;
		}
		catch (IllegalArgumentException e)
		{
			Session.logMessage(logTag, "Invalid parameter. Auto-provision failed.", e);
		}
		return resultCode;
	}

	/**
	 * Empty hook for subclasses, called from ParseJSONObject when Result is Success.
	 */
	protected void OnSuccessfulRegister()
	{

	}

	/**
	 * Empty hook for subclasses, called at the end of a ParseValues run that writes every setting.
	 */
	protected void ActivateApp()
	{

	}

}
