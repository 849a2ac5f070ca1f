/*
 * Activates the app by sending the user's registration code and phone number to the activation
 * page and storing the account settings that come back. GetPostData builds a one-object JSON array
 * with the code, a merged numeric phone number, the download token and device data. ParseJSONArray
 * passes each reply object to ParseJSONObject. On success, that method hands the fields to
 * ParseValues, which writes server addresses, credentials and default settings to Preferences,
 * triggers reregistration and marks the app configured. The static Text_Response holds the
 * server's last message, which onPostExecute shows in a dialog on failure.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to activate the app. Used primarily for provisioning.
 * 
 */
public class ActivateTask extends AbstractRESTfulTask {
	private final String logTag = ActivateTask.class.getName();
	
	/** The registration code entered by the user. */
	protected String registrationCode;
	/** The prefix (country code) entered by the user. */
	protected String prefix;
	/** The phone number entered by the user. */
	protected String phoneNumber;
	
	/** Header names from the activate webpage response */
	protected static final String HeaderResult = "Result";
	protected static final String HeaderMessage = "Message";
	protected static final String HeaderCLI = "Cli";
	protected static final String HeaderCreditBalance = "CreditBalance";
	protected static final String HeaderTerminalId = "TerminalId";
	protected static final String HeaderPIN = "Pin";
	protected static final String HeaderSecKey1 = "SecKey1";
	protected static final String HeaderSecKey2 = "SecKey2";
	protected static final String HeaderSecKey3 = "SecKey3";
	protected static final String HeaderRegistrationCode = "RegistrationCode";
	protected static final String HeaderPhoneNumber = "PhoneNumber";
	protected static final String HeaderDownloadToken = "DownloadToken";
	protected static final String HeaderTerminalType = "TerminalType";
	protected static final String HeaderDeviceInfo = "DeviceInfo";
	protected static final String HeaderBillingId = "BillingId";
	protected static final String HeaderNodeId = "NodeId";
	protected static final String HeaderDeviceId = "DeviceId";
	protected static final String HeaderCordX = "CordX";
	protected static final String HeaderCordY = "CordY";	
	protected static final String HeaderGPC = "GPC";
	protected static final String BrandName = "BrandName";
	protected static final String HeaderNodeBasePort = "NodeBasePort";
	/** String containing the error message from the webpage response */
	protected static String Text_Response = AppStrings.Text_No_Internet_Connection;

	/**
	 * Compared case-insensitively with the reply's Result field, so "success" or "SUCCESS" also
	 * count.
	 */
	protected final static String Response_Success = "Success";
	protected final static String Response_Error = "Error";
	
	/**
	 * Resolved when the class is first loaded, so MainActivity.getInstance() must already return a
	 * live activity at that point, or class initialisation fails.
	 */
	protected static final String ActivatePage = MainActivity.getInstance().getResources().getString(R.string.activate_page);

	/**
	 * Primary constructor.
	 * 
	 * @param activity
	 *            The activity context
	 */
	public ActivateTask(Activity activity, String registrationCode, String prefix, String phoneNumber) {
		super(activity, ActivatePage, true);
		this.registrationCode = registrationCode;
		this.prefix = prefix;
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// A result of 200 means the reply was parsed, and -2 means a server-side failure. Any
		// other value shows the last server message. For example, prefix "1" and number
		// "4155550100" store country code 1 and area code 415.
		if (result == 200) {
			if(Strings.isNotNullAndNotEmpty(prefix) && Strings.isNotNullAndNotEmpty(phoneNumber))
			{
				// Both parses assume digits, and the substring needs at least three characters in
				// the number; a NumberFormatException or StringIndexOutOfBoundsException here is
				// not caught.
				int countryCode = Integer.parseInt(prefix);
				Preferences.setInt(Preference.CountryCode, countryCode);
				
				if(countryCode == 1){
					String areaCodeString = phoneNumber.substring(0, 3);
					int areaCode = Integer.parseInt(areaCodeString);
					Preferences.setInt(Preference.AreaCode, areaCode);					
				}
			}
			// The follow-up contact and group checks run on MainActivity.instance rather than on
			// this task's activity.
			BulkContactCheckerTask2 bulkContactCheckerTask = new BulkContactCheckerTask2(MainActivity.instance, false, false);
			bulkContactCheckerTask.Execute();
			GroupMembershipsCheckerTask task = new GroupMembershipsCheckerTask(MainActivity.instance, false);
			task.Execute();
		} else if (result == -2){	
			// Showing a dialog on a null or finishing activity would fail, so the dialog is
			// skipped in that case.
			if (this.activity != null && !this.activity.isFinishing()) {
				AlertDialogOk dlg = new AlertDialogOk(this.activity, "", Error_Server_Error);
				dlg.Show();
			}
		} else {
			if (this.activity != null && !this.activity.isFinishing()) {
				AlertDialogOk dlg = new AlertDialogOk(this.activity, "", Text_Response);
				dlg.Show();
			}
		}
	}

	@Override
	protected JSONArray GetPostData() throws JSONException {
		JSONObject param = new JSONObject();
		// The token stored in preferences is sent back unchanged.
		int downloadToken = Preferences.getInt(Preference.DownloadToken);
		int TerminalType = 0;

		String deviceInfo = NodeRequestHelper.GetPhoneData();

		// Drops the number's leading zeros as RegisterTask does, then concatenates before parsing,
		// e.g. "44" + "07700900123" gives 447700900123. A non-numeric result, or one too long for a
		// long, is sent as 0.
		String fullNumber = this.prefix + String.valueOf(this.phoneNumber).replaceFirst("^0+", "");
		long LongNumber = 0;
		try {
			// A null prefix or number becomes the text "null" in the concatenation, so it also
			// fails here and gives 0.
			LongNumber = Long.valueOf(fullNumber);
		} catch (NumberFormatException ex) {
			LongNumber = 0;
			Session.logMessage(logTag, "Invalid long for JSON param");
		}

		// String.valueOf sends a null registration code as the literal text "null".
		param.put("RegistrationCode", String.valueOf(this.registrationCode));
		param.put("PhoneNumber", LongNumber); //must be long
		param.put("DownloadToken", downloadToken);
		param.put("TerminalType", TerminalType);
		param.put("DeviceInfo", deviceInfo);
		param.put("BrandName", Session.BrandName);

		JSONArray array = new JSONArray();
		array.put(param);

		return array;
	}

	@Override
	protected int ParseJSONArray(JSONArray jArray) throws JSONException {
		HashMap<String, String> map;
		// Each object's own status code is discarded, so this returns 200 unless parsing throws a
		// JSONException.
		for (int i = 0; i < jArray.length(); i++) {
			map = new HashMap<String, String>();
			JSONObject obj = jArray.getJSONObject(i);
			ParseJSONObject(obj);
		}
		
		return 200;
	}

	@Override
	protected int ParseJSONObject(JSONObject obj) throws JSONException {
		// Result is required: a missing key throws JSONException, and a non-string value throws
		// ClassCastException.
		final String result = (String) obj.get(HeaderResult);
		try {							
			// Message is optional; if it is missing or not a string, Text_Response keeps its
			// previous value, which starts as the no-connection text.
			Text_Response = (String) obj.get(HeaderMessage);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Null message", ex);
		}
		
		// On success every field below must be present with the right type, or a JSONException
		// aborts parsing before any preference is written.
		if (result.equalsIgnoreCase(Response_Success)) {
			long cli = obj.getLong(HeaderCLI);
			long pin = obj.getLong(HeaderPIN);
			int creditBalance = obj.getInt(HeaderCreditBalance);
			String terminalId = obj.getString(HeaderTerminalId);
			long billingId = obj.getLong(HeaderBillingId);
			long secKey1 = obj.getLong(HeaderSecKey1);
			long secKey2 = obj.getLong(HeaderSecKey2);
			long secKey3 = obj.getLong(HeaderSecKey3);
			int nodeId = obj.getInt(HeaderNodeId);
			int deviceId = obj.getInt(HeaderDeviceId);
			
			String cordX = obj.getString(HeaderCordX);
			String cordY = obj.getString(HeaderCordY);
			boolean usesGPC = obj.getBoolean(HeaderGPC);
			int nodePort = obj.getInt(HeaderNodeBasePort);
			long phoneNumber = obj.getLong(HeaderPhoneNumber);
			
			return ParseValues(nodeId, deviceId, cli, pin, creditBalance, terminalId,
					billingId, secKey1, secKey2, secKey3, nodePort, cordX, cordY, usesGPC, phoneNumber);
		} else if (Text_Response != null) {
			ShowMessageWithOk(Text_Response);
		} else {
			return -2;
		}
		
		return 200;
	}
	
	protected int ParseValues(long nodeId, int deviceId, long userExt, long userPin, int creditBalance, String terminalId, long billingId,
			long secKey1, long secKey2, long secKey3, int nodePort, String gpsLatitude, String gpsLongitude, boolean usesGPC, long phoneNumber){
		
		// The return value stays -2 unless every step below completes, and only then becomes 200.
		int retValue = -2;
		
		try {
			// Both server addresses come from the node id and are kept in ServerHub's static
			// fields and in preferences.
			String serverIp = DNSHelper.ipFromNodeId(nodeId);
			ServerHub.ServerIP = serverIp;

			String serverFailoverIp = DNSHelper.failoverIpFromNodeId(nodeId);
			ServerHub.ServerIPFailover = serverFailoverIp;
			
			Preferences.setLong(Preference.NodeID, nodeId);
			Preferences.setInt(Preference.DeviceID, deviceId);
			Preferences.setLong(Preference.UserExt, userExt);
			Preferences.setLong(Preference.UserPIN, userPin);
			Preferences.setString(Preference.TerminalID, terminalId);
			Preferences.setLong(Preference.BillingID, billingId);
			Preferences.setLong(Preference.TerminalPin1, secKey1);
			Preferences.setLong(Preference.TerminalPin2, secKey2);
			Preferences.setLong(Preference.TerminalPin3, secKey3);
			
			boolean previous = Preferences.getBoolean(Preference.IsV2);
			
			// Switching to V2 also clears the stored CID and DID list.
			Preferences.setBoolean(Preference.IsV2, true);
			Preferences.setLong(Preference.UserCID, 0);
			Preferences.setString(Preference.UserDIDList, "");
			
			// Enable message capture by default
			Preferences.setBoolean(Preference.CaptureSMS, true);
	
			Preferences.setBoolean(Preference.SendTypingAndSeen, true);
			Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);			
			
			Preferences.setInt(Preference.RejoinPause, 2);
			
			Preferences.setInt(Preference.SendReceivedDelta, 60000); //60 seconds
			
			Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, usesGPC);
			
			Preferences.setLong(Preference.PhoneNumber, phoneNumber);			
			Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
			
			// A positive node port replaces the default, so nodePort 5060 stores 5060, while 0 or
			// a negative value stores 3010.
			int defaultPort = 3010;
			if(nodePort > 0){
				defaultPort = nodePort;
				try{
					Preferences.setInt(Preference.BasePort, defaultPort);
				}catch(NumberFormatException ex){
					Session.logMessage(logTag, "Base Port was not an integer", ex);
					Preferences.setInt(Preference.BasePort, 3000);
				}				
			}else{
				Preferences.setInt(Preference.BasePort, defaultPort);
			}		
			
			// An unparseable coordinate is stored as 0, and a null one leaves the stored value
			// unchanged.
			if(gpsLatitude != null){
				try{
					float latitude = Float.parseFloat(gpsLatitude);
					Preferences.setFloat(Preference.GPSLatitude, latitude);
				}catch(NumberFormatException ex){
					Preferences.setFloat(Preference.GPSLatitude, 0);					
				}
			}
			
			if(gpsLongitude != null){
				try{
					float longitude = Float.parseFloat(gpsLongitude);
					Preferences.setFloat(Preference.GPSLongitude, longitude);
				}catch(NumberFormatException ex){
					Preferences.setFloat(Preference.GPSLongitude, 0);					
				}
			}
			
			// The context is set before reregistration is triggered, so that registration sees the
			// Activation context.
			RegistrationThread_v2.setRegistrationContext(RegistrationContext.Activation);

			MainActivity.triggerReregistration();
			
			// Runs last, so AlreadyConfigured is set only after every earlier setting has been
			// written.
			ActivateApp();
			
			retValue = 200;
		} catch (NumberFormatException ex) {
			Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
			retValue = -2;
		} catch (IllegalArgumentException ex) {
			Session.logMessage(logTag, "Invalid parameter. Auto-provision failed.", ex);
			retValue = -2;
		}
		
		return retValue;
	}
	
	/**
	 * Called only on successful activation 
	 */
	protected void OnSuccessfulActivation() {
		// Do nothing
	}

	/**
	 * Set activate app flag
	 */
	protected void ActivateApp() {
		// Sets the flag before calling the hook, so an override can rely on the app already being
		// marked configured.
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		this.OnSuccessfulActivation();
	}	

}
