package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.protocol.LibSec;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRESTfulGetTask extends  AbstractWeakReferenceAsyncTask < String, String, Integer >
{
	//json tags
	protected static final String JSON_ID = "id";
	protected static final String JSON_Date_Created = "datecreated";
	protected static final String JSON_Image = "image";
	protected static final String JSON_Alt_Text = "alttext";
	protected static final String JSON_Image_Type = "imagetype";
	protected static final String JSON_Audio = "audio";
	protected static final String JSON_Audio_Type = "audiotype";

	//url tags
	protected static final String URL_Userext = "/userext/";
	protected static final String URL_Language = "/language/";
	protected static final String URL_Protocol_Version = "/protocolversion/";
	protected static final String URL_Signature = "/signature/";
	protected static final String URL_App_Version = "/appversion/";
	protected static final String URL_GE_Name = "/gename/";
	protected static final String URL_Terminal_ID = "/terminalid/";

	protected static final int STATUS_OK = 200;
	protected static final String ParamOK = "OK";
	protected static final String ParamError = "Error";
	protected static final String WRONGPARAMETERS = "WRONGPARAMETER";
	protected static final int NO_USERS_FOUND = 0;
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED;";
	protected static final int ERROR_NETWORK = -1;
	protected static final int ERROR_SERVER=-2;
	protected static final int ERROR_WRONGPARAMETERS = -3;
	protected static final int ERROR_URI = -4;
	protected static final int ERROR_HTTP = -5;
	protected static final int ERROR_UNKNOWN = -99;
	/**
	 * These are public statics, so every instance and any outside reader sees the texts set by the
	 * most recent constructor call.
	 */
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Unknown_Error;
	public static String Error_HTTP;
	public static String Error_URI;

	protected static String Text_Number;
	protected static String Text_PIN;
	protected static String Text_Activation_Successful;
	protected static String Text_Registration_Complete;
	protected static String Text_Auto_Registration_Complete;
	protected static String Text_Users_Found;

	protected boolean reqeustUsesArray = false;
	/**
	 * Read in the background by ParseResponse to choose between array and object parsing, so
	 * subclasses must set it before the task runs.
	 */
	protected boolean responseUsesArray = false;
	protected String MediaServer;
	protected int MediaPort;
	private ProgressDialog progressDialog;

	private final String logTag = AbstractRESTfulGetTask.class.getName();

	protected Activity activity;
	protected boolean ShowProgress;

	public AbstractRESTfulGetTask(Activity activity, boolean showProgress)
	{
		super(activity, false);
		this.activity = activity;
		this.ShowProgress = showProgress;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(activity.getResources().getString(R.string.Text_Please_Wait));
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		Text_Number = GetActivity().getString(R.string.Text_Number);
		Text_PIN = GetActivity().getString(R.string.Text_PIN);
		Text_Activation_Successful = GetActivity().getString(R.string.Text_Activation_Successful);
		Text_Registration_Complete = GetActivity().getString(R.string.Text_Registration_Complete);
		Text_Auto_Registration_Complete = GetActivity().getString(R.string.Text_Auto_Registration_Complete);
		Text_Users_Found = GetActivity().getString(R.string.Text_Users_Found);
		MediaServer = GetActivity().getResources().getString(R.string.media_server);
		// Reading the activation_port resource here only tests the lookup: on success MediaPort is
		// 80, and only when the lookup throws is it 443.
		try
		{
			GetActivity().getResources().getString(R.string.activation_port);
			MediaPort = 80;
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			MediaPort = 443;
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if(progressDialog!=null && ShowProgress)
		{
			progressDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(String... arg0)
	{
		try
		{
			// Anything that still escapes PostData yields ERROR_UNKNOWN (-99) instead of failing
			// the background step.
			return PostData();
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "AbstractRESTfulTask", ex);
			return ERROR_UNKNOWN;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		if(ActivityNotNull())
		{
			// The dialog is dismissed only while the activity is still referenced and not
			// finishing; super.onPostExecute runs in every case.
			if(!GetActivity().isFinishing() && progressDialog!=null && ShowProgress)
			{
				progressDialog.dismiss();
			}
		}
		super.onPostExecute(result);
	}

	protected void ShowMessageWithOk(String text)
	{
		// The alert is shown only when the activity is still referenced and not finishing;
		// otherwise the text is silently dropped.
		if(!ActivityIsNull() && !GetActivity().isFinishing())
		{
			AlertDialogOk alertDialogOk = new AlertDialogOk(GetActivity(), "", text);
			alertDialogOk.Show();
		}
	}



	protected void ShowActivationFailure(String reason)
	{
		ShowMessageWithOk(reason);
	}

	protected int PostData()
	{
		// Starts at ERROR_UNKNOWN, so an UnsupportedEncodingException or any unlisted exception
		// returns -99. That includes the HttpResponseException that BasicResponseHandler throws
		// for HTTP status 300 or more. A bad URI gives -4 and malformed JSON gives -5.
		int result = ERROR_UNKNOWN;

		try
		{
			result = SendWebRequest();
		}
		catch(URISyntaxException ex)
		{
			Session.logMessage(logTag, "Bad URL", ex);
			result = ERROR_URI;
		}
		catch (UnsupportedEncodingException ex)
		{
			Session.logMessage(logTag, "UnsupportedEncodingException", ex);
		}
		catch (JSONException ex)
		{
			Session.logMessage(logTag, "JSONExcpetion", ex);
			result = ERROR_HTTP;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception", ex);
		}
		return result;
	}

	public String MakeRequest(String request) throws Exception
	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(request);
		String locale =  Locale.getDefault().toString();
		int deviceID = Preferences.getInt(Preference.DeviceID);
		long userext = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		// Joins brand, device ID, extension and PIN with ';'; for example, device 7, extension
		// 1234 and PIN 5678 give "<BrandName>;7;1234;5678".
		String customHeader = Session.BrandName + ";" + deviceID + ";" + userext + ";" + userPIN;
		httpget.setHeader("Accept-Language", locale);
		httpget.setHeader("Accept", "application/json");
		httpget.setHeader("Content-Type", "application/json");
		httpget.setHeader("OHG-Custom", customHeader);
		Session.logMessage(logTag, request);
		// Returns the body as a string for success statuses and throws for status 300 or more, and
		// that exception propagates up to PostData.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try
		{
			String response = httpclient.execute(httpget, responseHandler);

			return(response);
		}
		finally
		{
			// Runs whether execute returns or throws, releasing this client's connections; a new
			// client is created for every request.
			httpclient.getConnectionManager().shutdown();
		}
	}

	protected String GetSignature(String url)
	{
		String sig = "";
		long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);
		long userPin = Preferences.getLong(Preference.UserPIN);
		try
		{
			// The URL is signed with the three terminal PINs and the user PIN, then hex-encoded;
			// if the algorithm is unavailable, the signature is an empty string.
			byte [] signature = LibSec.CreateSignatureWithPIN(url, pin1, pin2, pin3, userPin);
			sig = Convert.ByteArrayToHex(signature);
		}
		catch(NoSuchAlgorithmException ex)
		{
			Session.logMessage(logTag, "Unable to sign request", ex);
		}
		return (sig);
	}

	protected String CreateBaseURL()
	{
		long userext = Preferences.getLong(Preference.UserExt);
		String locale =  Locale.getDefault().toString();
		String protocolVersion = String.valueOf(33689088);
		String appVersion = Session.AppVersion;
		String uiName = Session.BrandName;
		String terminalID = Preferences.getString(Preference.TerminalID);
		// Segments follow a fixed order; for example, extension 1234 and locale en_US give
		// "/userext/1234/language/en_US/protocolversion/33689088/appversion/...", followed by the
		// gename and terminalid segments.
		String urlUserext =  URL_Userext + userext;
		String urlLocale = URL_Language + locale;
		String urlProtocolVersion = URL_Protocol_Version + protocolVersion;
		String urlAppVersion = URL_App_Version + appVersion;
		String urlUIName = URL_GE_Name + uiName;
		String urlProductID = URL_Terminal_ID + terminalID;
		return urlUserext + urlLocale + urlProtocolVersion + urlAppVersion + urlUIName + urlProductID;
	}

	protected int SendWebRequest() throws Exception
	{
		String request = CreateURL();
		// The CreateURL path is appended straight after the host, so it needs a leading '/'; text
		// the URI class rejects raises URISyntaxException, which PostData maps to ERROR_URI.
		URI rfu = new URI("http://" + MediaServer + request);
		String result = MakeRequest(rfu.toASCIIString());

		Session.logMessage(logTag, "JSON reply" + result);
		return ParseResponse(result);
	}

	protected int ParseResponse(String result) throws JSONException
	{
		int statusCode;
		JSONObject jsonObject;
		JSONArray jArray;
		// A null or empty reply returns ERROR_SERVER (-2) without calling either parser; non-JSON
		// text throws JSONException, which PostData turns into ERROR_HTTP (-5).
		if(result == null || result.equalsIgnoreCase(""))
		{
			statusCode = ERROR_SERVER;
		}
		else
		{
			// Create a new JSON Array from the result
			if (responseUsesArray)
			{
				jArray = new JSONArray(result);
				statusCode = ParseJSONArray(jArray);
			}
			else
			{
				jsonObject = new JSONObject(result);
				statusCode = ParseJSONObject(jsonObject);
			}
		}
		return statusCode;
	}

	/**
	 * Subclass hooks: CreateURL supplies the path after the host, and the parse methods turn the
	 * reply into the status code the task returns.
	 */
	protected abstract String CreateURL();
	protected abstract int ParseJSONArray(JSONArray jArray) throws JSONException;
	protected abstract int ParseJSONObject(JSONObject jObj) throws JSONException;
}
