/*
 * Reports a Google in-app purchase token to the activation host and applies the server's reply.
 * The constructor does all the work: it builds a query from the package name, product, token, user
 * extension, locale and terminal id, signs it with the three stored terminal pins through LibSec,
 * and sends it over HTTPS on port 443 through the inner WebRequest subclass.
 * HasPendingGooglePurchases is set to true before sending and is cleared only by an OK reply.
 * HandleResponse splits the comma-separated reply, passes it to HandleOKResponse or
 * HandleErrorResponse, and then calls the Shutdown hook.
 */
package com.peltadex.android.horizoncalllibrary.billing;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

public class NotifyGEGoogleInAppPurchaseTask
{
	private static final String logTag = NotifyGEGoogleInAppPurchaseWebRequest.class.getName();

	protected final Activity activity;
	protected final String productId;
	protected final String productToken;
	
	public NotifyGEGoogleInAppPurchaseTask(Activity activity, String productId, String productToken)
	{
		this.activity = activity;
		this.productId = productId;
		this.productToken = productToken;
		
		String packageName = Session.PackageName;
		long userExt = Preferences.getLong(Preference.UserExt);
		String terminalID = Preferences.getString(Preference.TerminalID);
		String usxStr = String.valueOf(userExt);
		String lang = Locale.getDefault().toString();
		
		String hostName = activity.getResources().getString(R.string.activation_host);
		String requestAction = activity.getResources().getString(R.string.validate_receipt_page);
		
		long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);
		
		int port = 443;
		
		// The signature below covers exactly this string with "?" in front, so adding fields,
		// removing fields or changing their order changes the signature.
		String getRequestStr = "";
		getRequestStr += "packageName=" + packageName;
		getRequestStr += "&productId=" + productId;
		getRequestStr += "&token=" + productToken;
		getRequestStr += "&cli=" + usxStr;
		getRequestStr += "&lang=" + lang;
		getRequestStr += "&deviceType=APK";
		getRequestStr += "&terminalId=" + terminalID;
		
		String sig;
       try
		{
			// Compute the signature using the terminal credentials
			byte[] sigByteArray = LibSec.CreateSignature("?" + getRequestStr, pin1, pin2, pin3); 
			// The hex signature is appended last, so it is not part of the text it signs.
			sig = Convert.ByteArrayToHex(sigByteArray); // Convert the signature to a hex string

			getRequestStr += "&sig=" + sig;

			// Newlines are removed from the query before it goes into the URI.
			URI uri = new URI("https", "", hostName, port, requestAction, getRequestStr.replaceAll("\n", ""), "");
			HashMap<String, String> requestProperties = new HashMap<String, String>();
			requestProperties.put("packageName", packageName);
			requestProperties.put("productId ", productId);
			requestProperties.put("token ", productToken);
			requestProperties.put("cli ", usxStr);
			requestProperties.put("lang", lang);
			requestProperties.put("deviceType", "APK");
			requestProperties.put("terminalId", terminalID);
			requestProperties.put("sig", sig);

			// The flag is set before sending, so a send that fails or gets no usable reply leaves
			// it true.
			Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
			NotifyGEGoogleInAppPurchaseWebRequest request =  new NotifyGEGoogleInAppPurchaseWebRequest(activity, uri);
			request.Send(requestProperties);	
		}
		catch (URISyntaxException ex)
		{
			Session.logMessage(logTag, "Invalid URI", ex);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		
		
	}
	
	/**
	 * An inner, non-static class, so its response handler can call the outer task's handlers and
	 * read its activity.
	 */
	public class NotifyGEGoogleInAppPurchaseWebRequest extends WebRequest
	{
		public NotifyGEGoogleInAppPurchaseWebRequest(Activity activity, URI url)
		{
			super(activity, url);
			
		}
		@Override
		protected void HandleResponse(String response)
		{
			// The reply is expected as "CODE,field,...". For example "OK,Thanks,1250" goes to
			// HandleOKResponse. A reply needs at least two fields, and the code is matched without
			// regard to case. Any other reply shows a failure message and keeps the flag set.
			// Shutdown runs after every branch.
			if (Strings.isNotNullAndNotEmpty(response))
			{
				String[] values = response.split(",");
				if (values.length > 1)
				{
					String code = values[0];
					if (code.equalsIgnoreCase("OK"))
					{
						NotifyGEGoogleInAppPurchaseTask.this.HandleOKResponse(values);
					}
					else if (code.equalsIgnoreCase("ERROR"))
					{
						NotifyGEGoogleInAppPurchaseTask.this.HandleErrorResponse(values);
					}
					else
					{
						Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
						MainActivity.ShowMessageWithOk(activity, "Process purchase failed");
					}
				}
				else
				{
					Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
					MainActivity.ShowMessageWithOk(activity, "Invalid reply from server");
				}
			}
			else
			{
				Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
				MainActivity.ShowMessageWithOk(activity, "No reply from server");
			}
			NotifyGEGoogleInAppPurchaseTask.this.Shutdown();
		}
	}
	/**
	 * The flag is cleared before the balance is parsed. values[1] is the message and values[2] the
	 * credit: "1250" is stored as 1250 on userInfo and shown as 12.5.
	 */
	protected void HandleOKResponse(String[] values)
	{
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, false);
		String toastMessage = values[1];
		String creditStr = values[2];
		
		if (values.length > 3)
		{
			String daysStr = values[3];
		}
		try
		{
			float creditBal = Float.valueOf(creditStr);
			ServerHub.userInfo.SetCreditBalance(creditBal);
			MainActivity.ShowMessageWithOk(activity, toastMessage + "\nCredit Balance: " + creditBal / 100f);
		}
		catch (NumberFormatException e)
		{
			MainActivity.ShowMessageWithOk(activity, "Invalid credit balance sent");
		}
	}
	
	/**
	 * values[1] is shown as the error text, and the pending flag stays true.
	 */
	protected void HandleErrorResponse(String[] values)
	{
		String msg = values[1];
		MainActivity.ShowMessageWithOk(activity, msg);
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
	}
	/**
	 * Empty hook, called once after every response is handled.
	 */
	protected void Shutdown()
	{
		
	}

}
