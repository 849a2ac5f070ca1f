/*
 * Fetches a fixed URI with an HTTP GET on a new background thread, then hands the whole response
 * body, as one UTF-8 string, to HandleResponse. If any step throws, it calls HandleError instead;
 * both hooks are empty here for subclasses to fill. The constructor loads message texts from the
 * activity's string resources into static fields, so every instance shares the texts loaded by the
 * most recently built one. StopLoading aborts the request in flight, and ShowMessageWithOk shows
 * an OK dialog on the UI thread.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DefaultHttpClientWebRequest {
	protected DefaultHttpClient httpClient;
	protected HttpGet httpGet;
	protected URI url;
	protected Activity activity;
	protected static final String NOSUCHPREFIX = "NOSUCHPREFIX";
	protected static final String WRONGNUMBERFORMAT = "WRONGNUMBERFORMAT";
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String NEGATIVE = "NEGATIVE";
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED";
	protected static final String TRYAGAIN = "TRYAGAIN";
	
	protected static final String RESPONSE_SUCCESS = "SUCCESS";
	protected static final String RESPONSE_ERROR = "ERROR";
	protected static final String RESPONSE_WAIT = "WAIT";
	protected static final String RESPONSE_WRONGVOUCHER = "WRONGVOUCHER";
	protected static final String RESPONSE_WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String RESPONSE_WRONGREQUEST = "WRONGREQUEST";
	
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_WAIT = 201;
	
	protected static final int ERROR_HTTP = 508;
	protected static final int ERROR_URI = 507;
	protected static final int ERROR_NO_TOKEN = 401;
	protected static final int ERROR_NETWORK = 501;
	protected static final int ERROR_SERVER = 502;
	protected static final int ERROR_UNKNOWN = 801;
	protected static final int ERROR_WRONGVOUCHER = 505;
	protected static final int ERROR_WRONGPARAMETERS = 503;
	protected static final int ERROR_WRONGREQUEST = 504;
	protected static final int ERROR_NEGATIVE = 510;
	
	
	/**
	 * Static, so each constructor call overwrites them for all instances and subclasses; they stay
	 * null until the first instance is built.
	 */
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_HTTP;
	public static String Error_URI;
	public static String Error_No_Token;
	public static String Error_Unknown_Error;
	
	protected static	String Text_OK;
	protected static	String Text_Number;
	protected static	String Text_PIN;
	protected static String Text_Activation_Successful;
	protected static String Text_Activation_Successful_Title;	
		
	
	/**
	 * Needs a non-null activity, since every resource lookup goes through it; the url is only
	 * stored here and is first used when Send runs.
	 */
	public DefaultHttpClientWebRequest(Activity activity, URI url) {
		this.activity = activity;
		this.url = url;
		
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = activity.getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = activity.getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = activity.getString(R.string.Error_Token_Expired);
		Error_No_Token = activity.getString(R.string.Error_No_Token);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
		// These two are fixed English text rather than string resources.
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		
		Text_OK = activity.getString(R.string.Text_OK);
		Text_Number = activity.getString(R.string.Text_Number);
		Text_PIN = activity.getString(R.string.Text_PIN);
		Text_Activation_Successful = activity.getString(R.string.Text_Activation_Successful);
	}

	/**
	 * Runs on the worker thread for any exception in Send, including one thrown from
	 * HandleResponse itself.
	 */
	protected void HandleError() {

	}

	/**
	 * Does nothing before the first Send, since httpGet is still null; otherwise it aborts the GET
	 * that the latest Send built, even if an earlier request is still running.
	 */
	public void StopLoading() {
		if (httpGet != null) {
			httpGet.abort();
		}
	}

	/**
	 * Returns at once; each call starts its own thread, client and request, so overlapping calls
	 * can reach HandleResponse in any order.
	 */
	public void Send(final Map<String, String> additionalHeaders) {
		// Read on the calling thread, so the header carries the default locale at the time of the
		// call, not when the thread runs.
		final String userLocale = Locale.getDefault().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The local copy lets the finally block shut down the client this thread made,
				// even if a later Send has replaced the httpClient field.
				DefaultHttpClient client = null;
				BufferedReader reader = null;
				try {
					// Stored in the fields so StopLoading can reach the request; overlapping Send
					// calls overwrite each other here.
					httpClient = client = new DefaultHttpClient();
					httpGet = new HttpGet(url);
					 
					httpGet.addHeader("Content-Type", "text/plain; charset=utf-8");
					httpGet.addHeader("Accept-Language", userLocale);
					// A null map sends only the two default headers; addHeader appends, so a name
					// already set above is sent twice rather than replaced.
					if (additionalHeaders != null)
						for (Map.Entry<String, String> header : additionalHeaders.entrySet())
							httpGet.addHeader(header.getKey(), header.getValue());

					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					 
					// The body is decoded as UTF-8 whatever charset the server declares; a
					// response with no entity throws here and ends in HandleError.
					reader = new BufferedReader(
							new InputStreamReader(httpEntity.getContent(),
									"UTF-8"));
					StringBuilder builder = new StringBuilder();

					// readLine strips line breaks, so a body of "A", newline, "B" reaches
					// HandleResponse as "AB".
					for (String line = null; (line = reader.readLine()) != null;) {
						builder.append(line);
					}
					String result = builder.toString();
					// Runs on the worker thread, so handlers that touch views must post to the UI
					// thread. If any step throws, HandleError is called instead.
					HandleResponse(result);
				} catch (Exception e) {
					HandleError();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ignored) {
						}
					}
					if (client != null) {
						// Releases this client's connections; each Send builds and discards its
						// own client.
						client.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
	}

	/**
	 * Empty by default, so a plain instance drops the body.
	 */
	protected void HandleResponse(String result) {

	}

	/**
	 * Returns true when the dialog was queued on the UI thread, false when there is no activity or
	 * it is finishing; the dialog has an empty title.
	 */
	public boolean ShowMessageWithOk(final String message) {
		if ((activity != null) && (!activity.isFinishing())) {
			// The runnable uses this local reference, so it keeps the activity seen when the
			// dialog was queued.
			final Activity localActivity = activity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialogOk alertDialogOk = new AlertDialogOk(localActivity,"",message);
					alertDialogOk.Show();
				}

			});
			return true;
		}
		return false;
	}

}
