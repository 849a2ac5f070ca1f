/*
 * Base for background HTTPS POST calls to the RESTful host whose outcome is an int status code.
 * PostData calls SendWebRequest, which builds the URI from RestfulHost, ActivationPort and the
 * page passed to the constructor. It then gets the JSON body from the subclass's GetPostData,
 * sends it via MakeRequest and passes the reply to ParseResponse, which hands it to ParseJSONArray
 * or ParseJSONObject according to responseUsesArray. The optional wait dialog opens in
 * onPreExecute and closes in onPostExecute, and, as in AbstractRESTfulGetTask, each constructor
 * call overwrites the shared static texts.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Base64;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.support.Speex;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRESTfulTask extends AbstractWeakReferenceAsyncTask< String, String, Integer >
{
	protected boolean ShowProgress;
	protected static final int STATUS_OK = 200;
	protected static final String ParamOK = "OK";
	protected static final String ParamError = "Error";
	protected static final String WRONGPARAMETERS = "WRONGPARAMETER";
	protected static final int NO_USERS_FOUND = 0;
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED;";
	protected static final int ERROR_NETWORK = -1;
	protected static final int ERROR_SERVER = -2;
	protected static final int ERROR_WRONGPARAMETERS = -3;
	protected static final int ERROR_URI = -4;
	protected static final int ERROR_HTTP = -5;
	protected static final int ERROR_UNKNOWN = -99;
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

	/**
	 * reqeustUsesArray decides whether MakeRequest sends the whole post array or only its first
	 * object; responseUsesArray picks the reply parser.
	 */
	protected boolean reqeustUsesArray = false;
	protected boolean responseUsesArray = false;
	protected String RestfulHost;
	protected String RESTfulPage;
	protected int ActivationPort;
	private ProgressDialog progressDialog;

	private final String logTag = AbstractRESTfulTask.class.getName();

	protected Activity activity;

	public AbstractRESTfulTask(Activity activity, String restfulPage, boolean showProgress)
	{
		super(activity, false);
		this.activity = activity;
		RESTfulPage = restfulPage;
		ShowProgress = showProgress;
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
		RestfulHost = GetActivity().getResources().getString(R.string.restful_host);

		try
		{
			// A numeric resource such as "8443" gives port 8443; a non-numeric value or a failed
			// lookup throws and selects 443.
			String port = GetActivity().getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(port);
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
			ActivationPort = 443;
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Reads the activity field directly and, besides the null check, skips the dialog when the
		// activity is already finishing.
		if(activity != null && !activity.isFinishing() && progressDialog!=null && ShowProgress)
		{
			progressDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(String... arg0)
	{
		try
		{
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
			if(!GetActivity().isFinishing())
			{
				if(progressDialog!=null && ShowProgress)
					progressDialog.dismiss();
			}
		}
		super.onPostExecute(result);
	}

	protected void ShowMessageWithOk(String text)
	{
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
		// Starts at ERROR_UNKNOWN; a bad URI gives -4, malformed reply JSON or an empty post array
		// in object mode gives -5, and anything else, including HTTP statuses of 300 or more,
		// gives -99.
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
		catch(UnsupportedEncodingException ex)
		{
			Session.logMessage(logTag, "UnsupportedEncodingException", ex);
		}
		catch(JSONException ex)
		{
			Session.logMessage(logTag, "JSONExcpetion", ex);
			result = ERROR_HTTP;
		}
		catch(Exception ex)
		{
			Session.logMessage(logTag, "Exception", ex);
		}
		return result;
	}

	private String GetB64()
	{
		Speex speex = new Speex();
		// The two Speex values are joined by a colon and Base64-encoded to form the Basic
		// Authorization header value.
		String base = speex.getData() + ":" + speex.getInfo();

		String authorizationString = "Basic " + Base64.encodeToString(base.getBytes(), 10);
		return (authorizationString);
	}

	public String MakeRequest(String restfulUrl, JSONArray postData) throws Exception
	{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(restfulUrl);
		String locale = Locale.getDefault().toString();
		StringEntity stringEntity;
		// In object mode only element 0 is sent: an empty array throws JSONException, and a
		// non-object first element throws ClassCastException.
		if(reqeustUsesArray)
		{
			stringEntity = new StringEntity(postData.toString());
		}
		else
		{
			JSONObject param = (JSONObject) postData.get(0);
			stringEntity = new StringEntity(param.toString());
		}
		int deviceID = Preferences.getInt(Preference.DeviceID);
		long userext = Preferences.getLong(Preference.UserExt);
		long userPIN = Preferences.getLong(Preference.UserPIN);
		String customHeader = Session.BrandName + ";" + deviceID + ";" + userext + ";" + userPIN;
		httppost.setEntity(stringEntity);
		httppost.setHeader("Accept-Language", locale);
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-Type", "application/json");
		httppost.setHeader("Authorization", GetB64());
		httppost.setHeader("OHG-Custom", customHeader);
		Session.logMessage(logTag, restfulUrl);
		Session.logMessage(logTag, "Request items: " + postData.length());
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response;
		try
		{
			// The connection manager is shut down in finally whether execute returns or throws; if
			// it throws, the exception skips the return and propagates to PostData.
			response = httpclient.execute(httppost, responseHandler);
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}

		return (response);
	}

	protected int SendWebRequest() throws Exception
	{
		String requestUrl = "";
		// Built from parts: the https scheme, host and port from resources, and RESTfulPage as the
		// path, with empty user info, query and fragment; toASCIIString then escapes any non-ASCII
		// characters.
		URI rfu = new URI("https", "", RestfulHost, ActivationPort, RESTfulPage, requestUrl, "");
		JSONArray postData = GetPostData();
		String result = MakeRequest(rfu.toASCIIString(), postData);

		// Only the reply length is logged, never the body; a null reply logs 0.
		Session.logMessage(logTag, "JSON reply length " + (result == null ? 0 : result.length()));
		return ParseResponse(result);
	}

	protected int ParseResponse(String result) throws JSONException
	{
		int statusCode;
		JSONObject jsonObject;
		JSONArray jArray;
		// A null or empty reply gives ERROR_SERVER (-2) with no parser call; non-JSON text throws
		// into PostData and becomes ERROR_HTTP (-5).
		if(result == null || result.equalsIgnoreCase(""))
		{
			statusCode = ERROR_SERVER;
		}
		else
		{
			// Create a new JSON Array from the result
			if(responseUsesArray)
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
	 * Supplies the request body; when reqeustUsesArray is false, its first element must be a
	 * JSONObject.
	 */
	protected abstract JSONArray GetPostData() throws JSONException;

	protected abstract int ParseJSONArray(JSONArray jArray) throws JSONException;

	protected abstract int ParseJSONObject(JSONObject jObj) throws JSONException;
}
