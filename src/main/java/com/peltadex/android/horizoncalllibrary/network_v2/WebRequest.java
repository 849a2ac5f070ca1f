/*
 * Sends an HTTP request by loading a URL in a WebView and reads the reply by pulling the rendered
 * page back through a JavaScript bridge. Send sets up the WebView on the UI thread and loads the
 * URL with locale and content-type headers. When each page finishes, a script hands its HTML to
 * LoadListener, which strips the wrapper markup and passes the text to HandleResponse. Load and
 * SSL failures call HandleError and show an OK dialog. Subclasses override the two hooks and use
 * the shared codes and strings.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebRequest {
	
	private static final String logTag = WebRequest.class.getName();
	/**
	 * These message strings are static, so each new WebRequest overwrites them for all instances
	 * from the given activity's resources.
	 */
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_No_Token;
	public static String Error_Unknown_Error;
	
	/**
	 * Numeric status codes for subclasses. The 2xx values mark success or waiting, and the others
	 * tag error kinds.
	 */
	protected static final int ERROR_UNKNOWN = 801;
	protected static final int ERROR_HTTP = 508;
	protected static final int ERROR_URI = 507;
	protected static final int ERROR_NO_TOKEN = 401;
	protected static final int ERROR_SERVER = 502;
    protected static final int ERROR_NEGATIVE = 510;
	protected static final int ERROR_NETWORK = 501;
	protected static final int ERROR_WRONGVOUCHER = 505;
	protected static final int ERROR_WRONGREQUEST = 504;
	protected static final int ERROR_WRONGPARAMETERS = 503;
	protected static final int STATUS_SUCCESS = 200;
	protected static final int STATUS_WAIT = 201;
	/**
	 * Plain-text tokens that the server's reply body is expected to match after the wrapper is
	 * stripped.
	 */
	protected static final String RESPONSE_WRONGVOUCHER = "WRONGVOUCHER";
	protected static final String RESPONSE_WRONGREQUEST = "WRONGREQUEST";
	protected static final String RESPONSE_WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String RESPONSE_ERROR = "ERROR";
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String RESPONSE_SUCCESS = "SUCCESS";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED";
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String WRONGNUMBERFORMAT = "WRONGNUMBERFORMAT";
    protected static final String NEGATIVE = "NEGATIVE";
    protected static final String NOSUCHPREFIX = "NOSUCHPREFIX";
	protected static final String TRYAGAIN = "TRYAGAIN";
	protected static final String RESPONSE_WAIT = "WAIT";
	public static String Error_HTTP;
	public static String Error_URI;
	protected static String Text_OK;
	protected static String Text_Number;
	protected static String Text_PIN;
	protected static String Text_Activation_Successful;
	protected static String Text_Activation_Successful_Title;
	
	protected WebView webView = null;
	protected Activity activity  = null;
	protected URI url  = null;
	
	public WebRequest(Activity activity, URI url) {
		this.activity = activity;
		this.url = url;
		Error_Server_Error = activity.getString(R.string.Error_Server_Error);
		Error_Network_Error = activity.getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = activity.getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = activity.getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = activity.getString(R.string.Error_Token_Expired);
		Error_No_Token = activity.getString(R.string.Error_No_Token);
		Error_Unknown_Error = activity.getString(R.string.Error_Unknown_Error);
		Error_HTTP = "HTTP Error";
		Error_URI = "URI Error";
		Text_OK = activity.getString(R.string.Text_OK);
		Text_Number = activity.getString(R.string.Text_Number);
		Text_PIN = activity.getString(R.string.Text_PIN);
		Text_Activation_Successful = activity.getString(R.string.Text_Activation_Successful);
	}
	/**
	 * Exposed to page JavaScript under the name HTMLOUT. WebView calls its annotated method on its
	 * own background thread, not the UI thread.
	 */
	protected class LoadListener
	{
		/**
		 * These are the exact wrapper fragments that WebView produces around a plain-text body.
		 * They are removed so that only the server's text remains.
		 */
		protected static final String Head = "<html><head></head><body>";
		protected final static String PreStart = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
		protected final static String PreEnd = "</pre>";
		protected final static String Tail = "</body></html>";
		
	    @JavascriptInterface
	    public void processHTML(final String html)
	    {
	    	Session.logMessage(logTag, "Response From Server: "+ html);
	    	// Every occurrence of each fragment is removed. For example,
	    	// "<html><head></head><body><pre style=...>SUCCESS</pre></body></html>" becomes
	    	// "SUCCESS".
	    	String responseStr = html.replace(Head, "").replace(PreStart, "").replace(PreEnd, "").replace(Tail, "");
	    	HandleResponse(responseStr);
	    }
	}
	
	/**
	 * Hook that receives the stripped reply text. It is empty here and meant to be overridden, and
	 * it runs on the bridge thread.
	 */
	protected void HandleResponse(String response)
	{
		
	}
	
	/**
	 * Hook that runs before the error dialog on load or SSL failure. It does nothing here.
	 */
	protected void HandleError()
	{
		
	}
	
	/**
	 * Caller headers are added after the defaults, so a caller value for Content-Type or
	 * Accept-Language replaces the default.
	 */
	public void Send(final Map<String,String> additionalHeaders) {
		
		webView = new WebView(activity);
	
		final String userLocale = Locale.getDefault().toString();
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "text/plain; charset=utf-8");
		headers.put("Accept-Language", userLocale);
		
		if(additionalHeaders != null)
			headers.putAll(additionalHeaders);
		// A final alias so the anonymous Runnable can capture the finished header map.
		final Map<String,String> requestHeaders = headers;
		activity.runOnUiThread(new Runnable() {          
		    @SuppressLint("SetJavaScriptEnabled")
			public void run() { 
		    	
		    	//runs on UI thread
		    	webView.getSettings().setJavaScriptEnabled(true);
		        // The bridge name must match the window.HTMLOUT reference in the onPageFinished
		        // script.
		        webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
		        
		        webView.setWebViewClient(new WebViewClient() {
		        	
		        	
		        	@Override
		        	public boolean shouldOverrideUrlLoading(WebView view, String strURL)
		        	{

			        	// Returning true stops WebView from navigating on its own. Only http/https
			        	// links to the request's host are loaded, and all other links are ignored.
			        	if(isRequestHost(strURL))
		        			view.loadUrl(strURL);
		        		
		        		return true;
		        	}
		        	
		        	@Override
		            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		        	{
		        		HandleError();
		        		ShowMessageWithOk(description);
		            }  
		        	
		        	
		        	@Override
		            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
		            {
		        		// Cancelling refuses the certificate and aborts the load before the hook
		        		// and dialog run.
		        		handler.cancel();
		        		HandleError();
		        		int errorCode = error.getPrimaryError();
		        		ShowMessageWithOk("Error sending secure request: Error " + errorCode);
		        	}
		            
		        	public void onPageFinished(WebView view, String url) 
		        	{ 
		        		// Runs after each finished page, including redirects followed above. It
		        		// re-wraps the document's inner HTML in html tags, which is why the
		        		// listener strips the full wrapper.
		        		view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
		        	} 
		        	
		        	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        	      super.onPageStarted(view, url, favicon);
		        	 }
		        	 
		        	 
		        	 
		        	} 
		        ); 
		        
		    		Session.logMessage(logTag, "Loading URL: "+ url.toASCIIString() + ", with headers: " + requestHeaders);
		    		webView.loadUrl(url.toASCIIString(), requestHeaders);
		        
		    
		    } 
		});
		
	
	}
	
	/**
	 * Does nothing before Send, because the WebView is only created there.
	 */
	public void StopLoading() {
		if(webView != null)
			webView.stopLoading();
	}
	
	private boolean isRequestHost(String strURL) {
		try {
			URI target = new URI(strURL);
			String scheme = target.getScheme();
			String host = target.getHost();
			return scheme != null
					&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& host != null && url != null && host.equalsIgnoreCase(url.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Shows an untitled dialog and returns true, or returns false without showing anything when
	 * there is no activity or it is finishing.
	 */
	public boolean ShowMessageWithOk(String message) {

		if(activity != null && !activity.isFinishing()) 
		{
			AlertDialogOk alert = new AlertDialogOk(activity, "", message);
			alert.Show();
			return true;
		}
		return false;

	}

}
