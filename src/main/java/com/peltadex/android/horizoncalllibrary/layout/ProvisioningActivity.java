/*
 * Activates the app against an HTTPS activation service and stores what the service returns.
 * Server endpoints and message text come from resources in onCreate. A token can come from the
 * launching intent, a new intent, the text field or a retry dialog. Web-token activation sends the
 * token, the locale and a stored download token in the query string. Migration sends the stored
 * extension and PIN as headers to a separate page. Each request type has an inner handler that
 * maps known reply prefixes to error dialogs, or turns the first data line into preferences,
 * triggers reregistration and closes the setup screens; the static inProgress flag ties requests,
 * handlers and the progress dialog together.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ActivationType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.DefaultHttpClientWebRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Most view and text fields are static, so the static Close method and the inner handlers can
 * reach the last created screen and its strings without holding a reference to it.
 */
public class ProvisioningActivity extends HorizonActivity
{
    private static final String logTag = ProvisioningActivity.class.getName();

	protected EditText editTextToken;
	/**
	 * Assigned in onCreate and used by Close, so Close finishes whichever instance was created
	 * most recently.
	 */
	protected static ProvisioningActivity instance;
	protected static Button buttonBack;
	protected static Button buttonLetsStart;
	protected static TextView textViewDisplayMessage;
	protected static TextView textViewLink;
    protected TextView textViewRegistrationTokenLabel;
	protected static TableRow tableRowAutomaticEntry;
	protected static TableRow tableRowManualEntry;
	
	protected static int colourEnabled;
	/**
	 * Upper length limit for a line number from which TryGetPhoneNumber strips the plus sign.
	 */
	protected static int maxDigits = 14;
	/**
	 * Starts as web-token activation; onCreate switches it to migration when the intent carries
	 * EXTRA_USER_EXT and no EXTRA_TOKEN, and Activate branches on it.
	 */
	protected ActivationType activationType = ActivationType.WebToken_NewUser;
	
    /**
     * Guards the check-and-set of inProgress in webTokenActivation, so two near-simultaneous calls
     * cannot both start a request.
     */
    private static final Object RegisterLock = new Object();
	
	/*
	The following variables are loaded from the string resources in onCreate().
	*/
	protected static String Text_Number;
	protected static  String Text_PIN;
	protected static  String Text_Activation_Successful;
	protected static  String Text_Registration_Complete;
	protected static  String Text_Auto_Registration_Complete;
	protected static  String Text_Retry;

	public static  String Error_Server_Error;
	public static  String Error_Network_Error;
	public static  String Error_Wrong_PIN;
	public static  String Error_Invalid_Token;
	public static  String Error_Token_Expired;
	public static  String Error_No_Token;
	public static  String Error_Unknown_Error;
	public static  String Error_Try_Again;
	public static  String Error_URI;
	public static  String Error_HTTP;
	
	
	protected TelephonyManager telephonyManager;
	
	protected static String MigrationPage; 
	protected static String ActivationPage;
	protected static String ActivationHost;
	protected static int ActivationPort;
	protected static boolean isAutoActivation;
	
	protected static String RegistrationPage;
	protected static String LinkPageUrl;
	protected static String LinkPageDisplay;
	
	protected boolean simNumberFound = true;
	/**
	 * Static, so the token outlives a single instance; onResume, the retry dialog and the query
	 * builder all read this value rather than a parameter.
	 */
	protected static String webtoken = null; 
	protected static String migrateUserExt;
	protected static String migratePin;
	
	/**
	 * Request code passed to startActivityForResult when RegisterActivity is launched from a
	 * response handler.
	 */
	protected static final int AutoProvisionCode = 10001;
	 
	/**
	 * The dialog from the latest request; handlers dismiss it on a reply and onStop dismisses it,
	 * and either dismissal runs its listener.
	 */
	private ProgressDialog progress;
	/**
	 * True while an activation request is outstanding; cleared by the dismiss listener, by
	 * HandleError and by HandleResponse in both handler classes.
	 */
	public static boolean inProgress = false;
	
	{
		// Instance initializer, so the inherited activityType is set before onCreate runs on any
		// instance.
		activityType = "D";
	}
	
	public ActivationType getActivationType()
	{
		return activationType;
	}
	
	/**
	 * Does nothing when no instance has been created yet; otherwise finishes the instance that ran
	 * onCreate last.
	 */
	public static void Close()
	{
		
		if (instance != null)
			instance.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provisioning);
		
		ActivationHost = getResources().getString(R.string.activation_host);
		ActivationPage = getResources().getString(R.string.activation_page); 
		MigrationPage = getResources().getString(R.string.migration_page);
		
		try
		{
	    	// A port resource such as "8443" gives 8443; anything Integer.parseInt rejects, such
	    	// as "abc", falls back to 443, the standard HTTPS port, which matches the https scheme
	    	// used for the request URIs.
	    	String portString = getResources().getString(R.string.activation_port);
			ActivationPort = Integer.parseInt(portString);
		}
		catch (Exception ex)
		{
			ActivationPort = 443;
		}
		
		Text_Number = getString(R.string.Text_Number);
		Text_PIN = getString(R.string.Text_PIN);
		Text_Activation_Successful = getString(R.string.Text_Activation_Successful);
		Text_Registration_Complete = getString(R.string.Text_Registration_Complete);
		Text_Auto_Registration_Complete = getString(R.string.Text_Auto_Registration_Complete);
		Text_Retry = getString(R.string.Text_Retry);
		
		Error_Server_Error = getString(R.string.Error_Server_Error);
		Error_Network_Error = getString(R.string.Error_Network_Error);
		Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
		Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
		Error_Token_Expired = getString(R.string.Error_Token_Expired);
		Error_No_Token = getString(R.string.Error_No_Token);
		Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
		Error_Try_Again = getString(R.string.Error_Try_Again);

		
		// Set before the views are looked up, so Close and the inner handlers can reach this
		// screen from here on.
		instance = this;
		RegistrationPage = getResources().getString(R.string.registration_page);
		LinkPageUrl = getResources().getString(R.string.link_page_url);
		LinkPageDisplay = getResources().getString(R.string.link_page_display);
		
		Bundle extras = getIntent().getExtras();
		// A token takes precedence: when both EXTRA_TOKEN and EXTRA_USER_EXT are present, only the
		// token is read and the activation type stays web-token.
		if(extras != null)
		{
			if(extras.containsKey("EXTRA_TOKEN"))
			{
				webtoken = extras.getString("EXTRA_TOKEN");
			}
			else if(extras.containsKey("EXTRA_USER_EXT"))
			{
				migrateUserExt = extras.getString("EXTRA_USER_EXT");
				migratePin = extras.getString("EXTRA_USER_PIN");
				activationType = ActivationType.UserExtAndPin_MigrateUser;
			}
		}

		editTextToken = (EditText)findViewById(R.id.editTextToken);
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonLetsStart = (Button)findViewById(R.id.buttonLetsStart);
		textViewDisplayMessage = (TextView)findViewById(R.id.textViewDisplayMessage);
		textViewRegistrationTokenLabel = (TextView)findViewById(R.id.textViewRegistrationTokenLabel);
		
		textViewLink = (TextView)findViewById(R.id.textViewLink);
		
        // The button path re-reads the text field, so a token the user typed replaces any token
        // that came from an intent.
        buttonLetsStart.setOnClickListener(new View.OnClickListener()
        {			
			public void onClick(View v)
			{
				Activate(v);
			}
		
        });
        
        buttonBack.setOnClickListener(new View.OnClickListener()
        {			
			public void onClick(View v)
			{
				finish();
			}		
        });
        
        textViewLink.setText(LinkPageDisplay);
        
        textViewLink.setOnClickListener(new View.OnClickListener() 
       	{
        	@Override
        	public void onClick(View v) {
        		OpenBrowser(LinkPageUrl);
        	}
        });        
        
        // Text colour applied to the token label by EnableTokenField.
        colourEnabled = getResources().getColor(R.color.Black);
        telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
	}
	
	protected String GetIMEI(TelephonyManager manager)
	{
		// Prefixing an empty string turns a null device id into the literal text "null" instead of
		// returning null.
		String deviceid = "" +  manager.getDeviceId(); 
	    
	    return deviceid;
	}
		
	// Method to open a link
	public void OpenBrowser(String link)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(link));   
		startActivity(browserIntent);
	}

	@Override
	public void onBackPressed()
	{
		// Going back is only allowed once the app has been configured
		if (Preferences.getBoolean(Preference.AlreadyConfigured))
			super.onBackPressed();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		textViewDisplayMessage.setVisibility(View.INVISIBLE);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Re-reads the current intent on every resume, so a token from onNewIntent or the launch
		// intent is picked up and the entry controls are enabled.
		if (extras != null && intent.hasExtra("EXTRA_TOKEN"))
		{
			webtoken = extras.getString("EXTRA_TOKEN");
			EnableTokenField();
		}

		editTextToken.setText(webtoken);

		// Each resume with a non-empty static token calls Activate again; in the web-token path
		// the inProgress check drops the call while a request is still pending. Activate chooses
		// the request by activationType, not by which of these two values is set.
		if (Strings.isNotNullAndNotEmpty(webtoken))
		{
			Activate(webtoken);
		}
		else if (Strings.isNotNullAndNotEmpty(ProvisioningActivity.migrateUserExt))
		{
			// The migration request reads the extension and PIN from preferences, so the token
			// argument does not matter here.
			Activate("");
		}
	}
	
	@Override
	protected void onPause()
	{
		HideKeyboard();
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{	
		// Kept as the activity's intent, so the onResume that follows reads this token.
		setIntent(intent);
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			// With extras present but no EXTRA_TOKEN key, Bundle.getString yields null and clears
			// the stored token.
			webtoken = extras.getString("EXTRA_TOKEN");
		}
		editTextToken.setText(webtoken);
		// The onResume that follows reads the same intent and calls Activate again; the web-token
		// path's inProgress check drops that second call while the first is pending.
		if (Strings.isNotNullAndNotEmpty(webtoken))
			{ 	Activate(webtoken); }
		super.onNewIntent(intent);
	}

	protected String TryGetPhoneNumber()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
		// Looks up its own TelephonyManager rather than using the field set in onCreate.
		String number =  telephonyManager.getLine1Number();
		
		// Only numbers of at most 14 characters lose their plus signs: "+123456789" becomes
		// "123456789", while a longer number such as "+123456789012345" is returned unchanged.
		if (!IsNullOrEmpty(number) && number.length() <= maxDigits)
			number = telephonyManager.getLine1Number().replace("+", "");

		// A null or empty SIM number becomes "0", so callers always get a non-empty string.
		if (IsNullOrEmpty(number))
			number = "0";
		
		return number;	
	}
	

	protected void HideKeyboard()
	{
		// Skipped when the token field has not been looked up, since its window token is needed to
		// close the keyboard.
		if (editTextToken != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextToken.getWindowToken(), 0);
		}
	}
	
	/**
	 * Opens the registration page with the SIM number as the cli parameter, for example "?cli=0"
	 * when no number is known, then enables token entry so the user can paste the token the page
	 * issues.
	 */
	public void ShowRegistrationPage(View view)
	{
		String phoneNumber = TryGetPhoneNumber();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse(RegistrationPage + "?cli=" + phoneNumber));   
		startActivity(browserIntent);
		EnableTokenField();
	}

	protected void EnableTokenField()
	{
		textViewRegistrationTokenLabel.setTextColor(colourEnabled);
		editTextToken.setEnabled(true);
		buttonLetsStart.setEnabled(true);
	}
	
	protected void SetMode()
	{
		// True shows the automatic-entry row and hides the manual row; false does the reverse.
		if (simNumberFound)
		{
			tableRowManualEntry.setVisibility(View.GONE);
			tableRowAutomaticEntry.setVisibility(View.VISIBLE);
		}
		else
		{
			tableRowManualEntry.setVisibility(View.VISIBLE);
			tableRowAutomaticEntry.setVisibility(View.GONE);
		}
	}
		
	public void Activate(View view)
	{
		// Stores the typed text in the static token so that a later retry or resume sends the same
		// value.
		webtoken = editTextToken.getText().toString();
		Activate(webtoken);
	}
	
	/**
	 * Dispatches on activationType; I/O exceptions thrown while building or sending a request are
	 * caught here and nothing is shown to the user.
	 */
	public void Activate(String token)
	{
		if(IsNullOrEmpty(token))
		{	
		}
		if(activationType == ActivationType.WebToken_NewUser)
		{
			try 
			{
				webTokenActivation();
				
			} 
			catch (ClientProtocolException e) 
			{
			} 
			catch (IOException e) 
			{
			}
		}
		else
		{
			try 
			{
				userExtAndPinActivation();
				
			} 
			catch (ClientProtocolException e) 
			{
			} 
			catch (IOException e) 
			{
			}
		}
	}
	
	public void webTokenActivation() throws IOException
	{
    	// Check-and-set under the lock: the first caller sets inProgress and continues, while any
    	// caller that finds it already true returns without sending.
    	synchronized(RegisterLock)
    	{
    		if (!inProgress)
    			inProgress = true;
    		else
    			return;
    	}
		
		String userLocale = Locale.getDefault().toString();
		int downloadToken = Preferences.getInt(Preference.DownloadToken);
		String phoneData = NodeRequestHelper.GetPhoneData();
	    phoneData = URLEncoder.encode(phoneData, "UTF-8");

	    URI address;
	        
	    try
	    {
			// For token "ab12", locale "en_US" and download token 7 the query is
			// "token=ab12&lang=en_US&dt=7"; the multi-part URI constructor quotes characters that
			// are illegal in a query.
			String query = "token=" + webtoken + "&lang="+ userLocale + "&dt=" + downloadToken;
	    
	    	address = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");
	    }
	    catch(URISyntaxException  ex)
	    {
	    	return;
	    }
	    
	    Session.logMessage(logTag, "Sending Activation Reqeust: " + ActivationHost + ActivationPage);

	    // The request is sent before the progress dialog exists, and its listener below captures
	    // this request so that dismissing the dialog stops it.
	    DefaultHttpClientWebRequestActivate webRequest = new DefaultHttpClientWebRequestActivate(this, address, this);
	    webRequest.Send(null);
	    
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		progress.setCanceledOnTouchOutside(false);
		// Any dismissal, whether from a reply, from onStop or by the user, clears inProgress and
		// stops loading, so a dismissed request can be sent again.
		progress.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog) {
				inProgress = false;
				if (webRequest != null)
					webRequest.StopLoading();
				
			}
		});
		
		// Prevent exception if onStop has been called before this method
		if (this != null && !isFinishing())
			progress.show();
	}

	/**
	 * Unlike the web-token path, this takes no lock and does not check inProgress.
	 */
	private void userExtAndPinActivation() throws IOException
	{
		String userLocale = Locale.getDefault().toString();
	    
	    //Set default values
	    long userExt = 0;
	    long pin = 0;
	    
	    // The extension and PIN sent are the ones already stored in preferences, which overwrite
	    // the zero defaults above.
	    userExt = Preferences.getLong(Preference.UserExt);
	    pin = Preferences.getLong(Preference.UserPIN);   
	    
	    URI address;
        
	    try
	    {
			String query = "";
	    
	    	address = new URI("https", "", ActivationHost, ActivationPort, MigrationPage, query, "");
	    }
	    catch(URISyntaxException  ex)
	    {
	    	Session.logMessage(logTag, "Invalid URI", ex);
	    	return;
	    }
	    
	    Map<String, String> headers = new HashMap<String, String>(3);
	    
	    // For extension 1234 and PIN 5678 the headers are cli=1234, pin=5678 and deviceType=APK;
	    // the URI itself carries an empty query.
	    headers.put("cli", String.valueOf(userExt)); 
	    headers.put("pin", String.valueOf(pin));
	    headers.put("deviceType", "APK");
	    		
	    // Migration uses the WebRequest-based handler, while web-token activation uses the
	    // DefaultHttpClient-based one.
	    WebRequestActivate webRequest = new WebRequestActivate(this, address, this);
	    webRequest.Send(headers);
	    
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		progress.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog) {
				inProgress = false;
				if (webRequest != null)
					webRequest.StopLoading();
				
			}
		});
		
		// Prevent exception if onStop has been called before this method
		if (this != null && !isFinishing())
			progress.show();
	}
	
	@Override
	protected void onStop() 
	{
		// Dismissing here runs the dialog's listener, which clears inProgress and stops the
		// pending request before the activity stops.
		if (progress != null)
			progress.dismiss();
		super.onStop();
	}
	
	protected boolean IsNullOrEmpty(String string)
	{
		return Strings.isNullOrEmpty(string);		
	}
		
	/**
	 * The parameter is not used; the retry dialog re-sends whatever the static token holds when it
	 * is confirmed.
	 */
	protected void ShowTryAgain(String webToken)
	{
		if (!isFinishing())
		{
			AlertDialogTryAgain alertDialogTryAgain = new AlertDialogTryAgain(this, null, Error_Try_Again);
			alertDialogTryAgain.SetCanCancel(true);
			alertDialogTryAgain.Show();
		}
	}
	
	/**
	 * Reuses the OK dialog but relabels its confirm button with the retry text, and confirming
	 * sends a new activation.
	 */
	class AlertDialogTryAgain extends AlertDialogOk
	{
		public AlertDialogTryAgain(Activity activity, String title, String message)
		{
			super(activity, title, message);
			// view and buttonOk are inherited from AlertDialogOk; the button is looked up again so
			// its label can be changed.
			buttonOk = (Button)view.findViewById(R.id.buttonConfirm);
			buttonOk.setText(Text_Retry);
		}
		
		@Override
		public void Confirm()
		{
			super.Confirm();
			Activate(webtoken);
		}
	}
	
	/**
	 * Reply handler for the migration request; it parses the same line format as the web-token
	 * handler and writes the same preferences, plus GatherStatistics.
	 */
	protected class WebRequestActivate extends WebRequest
	{
		private final ProvisioningActivity provisioningActivity;
		
		public WebRequestActivate(Activity activity, URI url, ProvisioningActivity provisioningActivity)
		{
			super(activity, url);
			
			this.provisioningActivity = provisioningActivity;
		}
		
		/**
		 * Clears inProgress after the base error handling, so a failed request does not block the
		 * next one.
		 */
		protected void HandleError()
		{
			super.HandleError();
			inProgress = false;
		}
		
		/**
		 * Error prefixes are checked in order and leave responseCode at 0, so no second message
		 * follows; "NEGATIVE;Card blocked" shows "Card blocked", while a bare "NEGATIVE" shows an
		 * empty message.
		 */
		protected void HandleResponse(String response)
		{
			Session.logMessage(logTag, "Server Returned with response");
			
			inProgress = false;
			
			int responseCode = 0;
			if (response.startsWith("WRONGPARAMETERS"))
				{ ShowActivationFailure(ProvisioningActivity.Error_Wrong_PIN); }
			else if (response.startsWith("WRONGTOKEN"))
			{
				ShowActivationFailure(ProvisioningActivity.Error_Invalid_Token);
			}
			else if (response.startsWith("TRYAGAIN"))
			{
				// showTryAgain sends the message again
				ShowTryAgain(webtoken);
			}
			else if (response.startsWith("TOKENEXPIRED"))
				{ ShowActivationFailure(ProvisioningActivity.Error_Token_Expired); }
			else if (response.startsWith("NEGATIVE"))
			{
				String message = "";
				String[] parts = response.split(";");
				if (parts.length > 1)
					message = parts[1];
				ShowActivationFailure(message);
			}
			else
			{				
				// Any other reply is taken as the data line; ParseResponse returns 200 on success
				// and 502 on any parse failure.
				responseCode = ParseResponse(response);
			}
			
			if (progress != null)
			{
				progress.dismiss();
			}
			
			try
			{
				// Half-second pause after the dialog closes; an interrupt is re-asserted on the
				// thread rather than swallowed.
				Thread.sleep(500);
			}
			catch (Exception ex)
			{
				Thread.currentThread().interrupt();
			}
			
			if (responseCode == 200)
			{
				// runOnUiThread posts the contact check to the UI thread, or runs it at once when
				// already there, using the main screen's instance.
				ProvisioningActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						BulkContactCheckerTask2 checkContacts;
						checkContacts = new BulkContactCheckerTask2(MainActivity.instance, false, false);
						checkContacts.Execute();
					}
				});
				
				
				provisioningActivity.finish();
				
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
					Thread.currentThread().interrupt();
				}
				
				if (responseCode != 200 && provisioningActivity.getActivationType() == ActivationType.UserExtAndPin_MigrateUser)
				{
					Intent intent = new Intent(provisioningActivity, RegisterActivity.class);
					startActivityForResult(intent, AutoProvisionCode);
				}
				else
				{
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Thread.currentThread().interrupt();
					}
				
					//Close the registration activity
					RegisterActivity.Close();
					
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Thread.currentThread().interrupt();
					}
				}
				inProgress = false;
			}
			else if (responseCode != 0)
			{
				ShowActivationFailure(Error_Server_Error);
			}
	
		}
		
		/**
		 * Reads only the first non-empty line and needs at least 13 semicolon-separated fields,
		 * for example "1001;2222;5;T9;77;1;2;3;3000;1;51.5;-0.1;x". Because String.split drops
		 * trailing empty strings, "…;-0.1;" yields 12 fields and the index error is caught as 502.
		 * An empty reply also returns 502.
		 */
		protected int ParseResponse(String response)
		{
			BufferedReader in = new BufferedReader(new StringReader(response));
			
			int activationResult = 502;
			
			try
			{
				String line;
				
				// Only the first non-empty line is parsed
				while(true)
				{
					line = in.readLine();
					
					if (line == null)
						break;
					
					if (line.length() <= 0)
						continue;
					String[] arrayValues = line.split(";");
					
					String vSubscriberId = arrayValues[0];
					String vSubscriberPin = arrayValues[1];
					String vNodeID = arrayValues[2];
					String vTerminalID = arrayValues[3];
					String vBillingID = arrayValues[4];
					String vPin1 = arrayValues[5];
				    String vPin2 = arrayValues[6];
				    String vPin3 = arrayValues[7];					
					String vBasePort = arrayValues[8];
					String vShowTopUp = arrayValues[9];
					String vGPSLat = arrayValues[10];
					String vGPSLong = arrayValues[11];
					String vSIPDomain = arrayValues[12];
					
					// An optional 14th field is stored as the phone number; a non-numeric value is
					// only logged and does not fail the activation.
					if(arrayValues.length > 13)
					{
						try
						{
							String vMobileNumber = arrayValues[13];
							long longMobileNumber = Long.valueOf(vMobileNumber);
							Preferences.setLong(Preference.PhoneNumber, longMobileNumber);
						}
						catch(NumberFormatException ex)
						{	
							Session.logMessage(logTag, "Invalid phoneNumber", ex);
						}
					}
					// Written before ParseValues runs, so it is reset even when the values then
					// fail to parse.
					Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
					activationResult = ParseValues(vNodeID, vSubscriberId, vSubscriberPin, vTerminalID, vBillingID,
							vPin1, vPin2, vPin3, vBasePort, vGPSLat, vGPSLong, vShowTopUp);
				    break;
				}
			}
			catch (IOException e)
			{
				Session.logMessage(logTag, "IOException", e);
				activationResult = 502;
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Exception", ex);
				activationResult = 502;
			}
			
			return activationResult;
		}
	
		/**
		 * All numeric fields, including the show-top-up byte, are parsed before the first
		 * preference write, so a bad value returns 502 with no preference changed here, although
		 * the ServerHub addresses may already be set.
		 */
		protected int ParseValues(String vNodeId, String vSubscriberId,
				String vSubscriberPin, String vTerminalId, String vBillingId,
				String vPin1, String vPin2, String vPin3,
				String vBasePort, String vGPSLat, String vGPSLong, String vShowTopUp)
		{
			int activationResult = 502;
			
			try
			{
				long longNodeId = Long.parseLong(vNodeId);
				String serverIP = DNSHelper.ipFromNodeId(longNodeId);
				ServerHub.ServerIP = serverIP;
				String serverIPFailover = DNSHelper.failoverIpFromNodeId(longNodeId);
				ServerHub.ServerIPFailover = serverIPFailover;
				long longSubscriberId = Long.parseLong(vSubscriberId);
				long longSubscriberPin = Long.parseLong(vSubscriberPin);
				long longBillingId = Long.parseLong(vBillingId);				
				long longPin1 = Long.parseLong(vPin1);
				long longPin2 = Long.parseLong(vPin2);
				long longPin3 = Long.parseLong(vPin3);
				
				long longUserCID = 0;
				String UserDIDList = "";
				
				// Byte.valueOf accepts -128 to 127, so "300" fails the whole activation; any
				// non-zero value, such as "1" or "-1", later means true.
				byte iShowTopUp = Byte.valueOf(vShowTopUp);
				{
					Preferences.setLong(Preference.NodeID, longNodeId);
					Preferences.setLong(Preference.UserExt, longSubscriberId);
					Preferences.setLong(Preference.UserPIN, longSubscriberPin);
					Preferences.setString(Preference.TerminalID, vTerminalId);
					Preferences.setLong(Preference.BillingID, longBillingId);
					Preferences.setLong(Preference.TerminalPin1, longPin1);
					Preferences.setLong(Preference.TerminalPin2, longPin2);
					Preferences.setLong(Preference.TerminalPin3, longPin3);
					
					// Read before IsV2 is set to true, so the database is cleaned only on the
					// first activation where IsV2 was not yet set.
					boolean shouldCleanDb = !Preferences.getBoolean(Preference.IsV2);
					Preferences.setBoolean(Preference.IsV2, true);
					Preferences.setLong(Preference.UserCID, longUserCID);
					Preferences.setString(Preference.UserDIDList, UserDIDList);					
					Preferences.setBoolean(Preference.CaptureSMS, true);
					Preferences.setBoolean(Preference.SendTypingAndSeen, true);
					Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
					Preferences.setInt(Preference.RejoinPause, 2);
					Preferences.setInt(Preference.SendReceivedDelta, 60000);
					Preferences.setBoolean(Preference.GatherStatistics, true);
	                Preferences.setBoolean(Preference.AllowFailover, true);
					
					 boolean showTopUp = iShowTopUp != 0;
					 Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, showTopUp);
					
					Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
	                
		    		// An integer port is stored as given, while a value such as "30a0" is logged
		    		// and replaced with 3000.
		    		if (vBasePort != null)
		    		{
			    		try { 
			    			int intPortVal = Integer.parseInt(vBasePort);
							Preferences.setInt(Preference.BasePort, intPortVal);
		    		    } 
			    		catch (NumberFormatException e) 
			    		{
			    			Session.logMessage(logTag, "Base Port was not an integer", e);
			    		    Preferences.setInt(Preference.BasePort, 3000);
			    		}
		    		}
		    		else
		    		{
		    			Preferences.setInt(Preference.BasePort, 3010);
		    		}

		    		// Coordinates that do not parse as floats are stored as 0 rather than failing
		    		// the activation.
		    		if(vGPSLat != null)
		    		{
		    			try
		    			{
		    				float vLatVal = Float.parseFloat(vGPSLat);
		    				Preferences.setFloat(Preference.GPSLatitude, vLatVal);
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				Preferences.setFloat(Preference.GPSLatitude, 0);
		    			}
		    		}
		    		if(vGPSLong != null)
		    		{
		    			try
		    			{
		    				float vLongVal = Float.parseFloat(vGPSLong);
		    				Preferences.setFloat(Preference.GPSLongitude, vLongVal);	
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				Preferences.setFloat(Preference.GPSLongitude, 0);
		    			}
		    		}

	                // Runs after all preferences are written, and before reregistration, so that
	                // registration starts with the cleaned database.
	                if (shouldCleanDb)
	                {
	                	//Clean the database
	                	AppDb.CleanDb();
	                }
	                
	                // Reregister
	        		RegistrationThread_v2.setRegistrationContext(RegistrationContext.Activation);

					// The registration context is set first so that the reregistration triggered
					// here runs as an activation.
					MainActivity.triggerReregistration();
					
					ActivateApp();
					// Reported only after every step above has completed without an exception.
					activationResult = 200;
				}
			}
			catch (NumberFormatException e)
			{
				Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
				activationResult = 502;
			}
			catch (IllegalArgumentException ex)
			{
				Session.logMessage(logTag, "Invalid parameter. Auto-provision failed.", ex);
			}
			return activationResult;
		}
		
		/**
		 * Setting AlreadyConfigured lets onBackPressed work again; the registration and
		 * provisioning screens are closed and a group membership check starts on the main screen's
		 * instance.
		 */
		protected void ActivateApp()
		{
			Preferences.setBoolean(Preference.AlreadyConfigured, true);
			
			RegisterActivity.Close();
			
			ProvisioningActivity.Close();
			
			GroupMembershipsCheckerTask groupMembershipsChecker;
			groupMembershipsChecker = new GroupMembershipsCheckerTask(MainActivity.instance, false);
			groupMembershipsChecker.Execute();
		}
	
		/**
		 * Shown with the inherited OK dialog; an empty message, such as from a bare "NEGATIVE"
		 * reply, is passed through unchanged.
		 */
		protected void ShowActivationFailure(String message)
		{
			ShowMessageWithOk(message);
		}
	}
	
	/**
	 * Reply handler for the web-token request; its handling matches WebRequestActivate except for
	 * the differences noted in ParseValues.
	 */
	protected class DefaultHttpClientWebRequestActivate extends DefaultHttpClientWebRequest
	{
		private final ProvisioningActivity provisioningActivity;
		
		public DefaultHttpClientWebRequestActivate(Activity activity, URI url, ProvisioningActivity provisioningActivity)
		{
			super(activity, url);
			
			this.provisioningActivity = provisioningActivity;
		}
		
		/**
		 * Clearing inProgress here lets a failed web-token request be retried through onResume,
		 * the button or the retry dialog.
		 */
		protected void HandleError()
		{
			super.HandleError();
			inProgress = false;
		}
		
		/**
		 * Same prefix order and outcomes as the migration handler; a "TRYAGAIN" reply opens the
		 * retry dialog, which re-sends the static token.
		 */
		protected void HandleResponse(String response)
		{
			Session.logMessage(logTag, "Server Returned with response");
			
			inProgress = false;
			
			int responseCode = 0;
			if (response.startsWith("WRONGPARAMETERS"))
				{ ShowActivationFailure(ProvisioningActivity.Error_Wrong_PIN); }
			else if (response.startsWith("WRONGTOKEN"))
			{
				ShowActivationFailure(ProvisioningActivity.Error_Invalid_Token);
			}
			else if (response.startsWith("TRYAGAIN"))
			{
				// showTryAgain sends the message again
				ShowTryAgain(webtoken);
			}
			else if (response.startsWith("TOKENEXPIRED"))
				{ ShowActivationFailure(ProvisioningActivity.Error_Token_Expired); }
			else if (response.startsWith("NEGATIVE"))
			{
				String message = "";
				String[] parts = response.split(";");
				if (parts.length > 1)
					message = parts[1];
				ShowActivationFailure(message);
			}
			else
			{				
				responseCode = ParseResponse(response);
			}
			
			if (progress != null)
			{
				progress.dismiss();
			}
			
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ex)
			{
				Thread.currentThread().interrupt();
			}
			
			// On success the contact check is queued, this screen finishes, and RegisterActivity
			// is closed between half-second pauses before inProgress is cleared.
			if (responseCode == 200)
			{
				ProvisioningActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						BulkContactCheckerTask2 checkContacts;
						checkContacts = new BulkContactCheckerTask2(MainActivity.instance, false, false);
						checkContacts.Execute();
					}
				});
				
				
				provisioningActivity.finish();
				
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
					Thread.currentThread().interrupt();
				}
				
				if (responseCode != 200 && provisioningActivity.getActivationType() == ActivationType.UserExtAndPin_MigrateUser)
				{
					Intent intent = new Intent(provisioningActivity, RegisterActivity.class);
					startActivityForResult(intent, AutoProvisionCode);
				}
				else
				{
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Thread.currentThread().interrupt();
					}
				
					//Close the registration activity
					RegisterActivity.Close();
					
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Thread.currentThread().interrupt();
					}
				}
				inProgress = false;
			}
			else if (responseCode != 0)
			{
				ShowActivationFailure(Error_Server_Error);
			}
	
		}
		
		/**
		 * Same line format as the migration handler: 13 required fields, an optional phone number
		 * in the 14th, and 502 on any failure.
		 */
		protected int ParseResponse(String response)
		{
			BufferedReader in = new BufferedReader(new StringReader(response));
			
			int activationResult = 502;
			
			try
			{
				String line;
				
				// Only the first non-empty line is parsed
				while(true)
				{
					line = in.readLine();
					
					if (line == null)
						break;
					
					if (line.length() <= 0)
						continue;
					String[] arrayValues = line.split(";");
					
					String vSubscriberId = arrayValues[0];
					String vSubscriberPin = arrayValues[1];
					String vNodeID = arrayValues[2];
					String vTerminalID = arrayValues[3];
					String vBillingID = arrayValues[4];
					String vPin1 = arrayValues[5];
				    String vPin2 = arrayValues[6];
				    String vPin3 = arrayValues[7];					
					String vBasePort = arrayValues[8];
					String vShowTopUp = arrayValues[9];
					String vGPSLat = arrayValues[10];
					String vGPSLong = arrayValues[11];
					String vSIPDomain = arrayValues[12];
					
					if(arrayValues.length > 13)
					{
						try
						{
							String vMobileNumber = arrayValues[13];
							long longMobileNumber = Long.valueOf(vMobileNumber);
							Preferences.setLong(Preference.PhoneNumber, longMobileNumber);
						}
						catch(NumberFormatException ex)
						{	
							Session.logMessage(logTag, "Invalid phoneNumber", ex);
						}
					}
					Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
					activationResult = ParseValues(vNodeID, vSubscriberId, vSubscriberPin, vTerminalID, vBillingID,
							vPin1, vPin2, vPin3, vBasePort, vGPSLat, vGPSLong, vShowTopUp);
				    break;
				}
			}
			catch (IOException e)
			{
				Session.logMessage(logTag, "IOException", e);
				activationResult = 502;
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Exception", ex);
				activationResult = 502;
			}
			
			return activationResult;
		}
	
		/**
		 * Same parse-then-write order as the migration handler, so a bad numeric field returns 502
		 * before any preference here is written.
		 */
		protected int ParseValues(String vNodeId, String vSubscriberId,
				String vSubscriberPin, String vTerminalId, String vBillingId,
				String vPin1, String vPin2, String vPin3,
				String vBasePort, String vGPSLat, String vGPSLong, String vShowTopUp)
		{
			int activationResult = 502;
			
			try
			{
				long longNodeId = Long.parseLong(vNodeId);
				String serverIP = DNSHelper.ipFromNodeId(longNodeId);
				ServerHub.ServerIP = serverIP;
				String serverIPFailover = DNSHelper.failoverIpFromNodeId(longNodeId);
				ServerHub.ServerIPFailover = serverIPFailover;
				long longSubscriberId = Long.parseLong(vSubscriberId);
				long longSubscriberPin = Long.parseLong(vSubscriberPin);
				long longBillingId = Long.parseLong(vBillingId);				
				long longPin1 = Long.parseLong(vPin1);
				long longPin2 = Long.parseLong(vPin2);
				long longPin3 = Long.parseLong(vPin3);
				
				long longUserCID = 0;
				String UserDIDList = "";
				
				byte iShowTopUp = Byte.valueOf(vShowTopUp);
				{
					Preferences.setLong(Preference.NodeID, longNodeId);
					Preferences.setLong(Preference.UserExt, longSubscriberId);
					Preferences.setLong(Preference.UserPIN, longSubscriberPin);
					Preferences.setString(Preference.TerminalID, vTerminalId);
					Preferences.setLong(Preference.BillingID, longBillingId);
					Preferences.setLong(Preference.TerminalPin1, longPin1);
					Preferences.setLong(Preference.TerminalPin2, longPin2);
					Preferences.setLong(Preference.TerminalPin3, longPin3);
					
					// Must be read before the next line sets IsV2, otherwise the database would
					// never be cleaned.
					boolean shouldCleanDb = !Preferences.getBoolean(Preference.IsV2);
					Preferences.setBoolean(Preference.IsV2, true);
					Preferences.setLong(Preference.UserCID, longUserCID);
					Preferences.setString(Preference.UserDIDList, UserDIDList);					
					Preferences.setBoolean(Preference.CaptureSMS, true);
					Preferences.setBoolean(Preference.SendTypingAndSeen, true);
					Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
					Preferences.setInt(Preference.RejoinPause, 2);
					Preferences.setInt(Preference.SendReceivedDelta, 60000);

	                Preferences.setBoolean(Preference.AllowFailover, true);
					
					 boolean showTopUp = iShowTopUp != 0;
					 Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, showTopUp);
					
					Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
					// Unlike the migration handler, this one also persists the failover address
					// and leaves GatherStatistics unchanged.
					Preferences.setString(Preference.ServerIPFailover, ServerHub.ServerIPFailover);
	                
		    		// Same port rule as the migration handler: an integer is stored as given, and
		    		// text that does not parse is replaced with 3000.
		    		if (vBasePort != null)
		    		{
			    		try { 
			    			int intPortVal = Integer.parseInt(vBasePort);
							Preferences.setInt(Preference.BasePort, intPortVal);
		    		    } 
			    		catch (NumberFormatException e) 
			    		{
			    			Session.logMessage(logTag, "Base Port was not an integer", e);
			    		    Preferences.setInt(Preference.BasePort, 3000);
			    		}
		    		}
		    		else
		    		{
		    			Preferences.setInt(Preference.BasePort, 3010);
		    		}

		    		if(vGPSLat != null)
		    		{
		    			try
		    			{
		    				float vLatVal = Float.parseFloat(vGPSLat);
		    				Preferences.setFloat(Preference.GPSLatitude, vLatVal);
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				Preferences.setFloat(Preference.GPSLatitude, 0);
		    			}
		    		}
		    		if(vGPSLong != null)
		    		{
		    			try
		    			{
		    				float vLongVal = Float.parseFloat(vGPSLong);
		    				Preferences.setFloat(Preference.GPSLongitude, vLongVal);	
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				Preferences.setFloat(Preference.GPSLongitude, 0);
		    			}
		    		}

	                if (shouldCleanDb)
	                {
	                	//Clean the database
	                	AppDb.CleanDb();
	                }
	                
	                // Reregister
	        		RegistrationThread_v2.setRegistrationContext(RegistrationContext.Activation);

					MainActivity.triggerReregistration();
					
					ActivateApp();
					activationResult = 200;
				}
			}
			catch (NumberFormatException e)
			{
				Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
				activationResult = 502;
			}
			catch (IllegalArgumentException ex)
			{
				Session.logMessage(logTag, "Invalid parameter. Auto-provision failed.", ex);
			}
			return activationResult;
		}
		
		/**
		 * Enables the back button, closes both setup screens and starts the group membership
		 * check, just as in the migration handler.
		 */
		protected void ActivateApp()
		{
			Preferences.setBoolean(Preference.AlreadyConfigured, true);
			
			RegisterActivity.Close();
			
			ProvisioningActivity.Close();
			
			GroupMembershipsCheckerTask groupMembershipsChecker;
			groupMembershipsChecker = new GroupMembershipsCheckerTask(MainActivity.instance, false);
			groupMembershipsChecker.Execute();
		}
	
		/**
		 * The message goes to the inherited OK dialog unchanged, including the generic server
		 * error chosen for a 502 result.
		 */
		protected void ShowActivationFailure(String message)
		{
			ShowMessageWithOk(message);
		}
	}
}
