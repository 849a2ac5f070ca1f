/*
 * Collects a mobile number and a country dialing code, sends them to an activation server and
 * reacts to the reply. The spinner is filled by the inner adapter from CountryCodeHelper. Each
 * selection calls GetNumberAndCountryCode, which puts the chosen code in the code label and
 * prefills the number from the SIM line number. Activate checks the agreement toggle, builds an
 * https URI and sends a WebRequestRegister while a progress dialog is shown. Dismissing that
 * dialog stops the request. On a SUCCESS reply the nested request stores registration state in
 * Preferences, shows an SMS-sent dialog and reveals the enter-code button.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterActivity extends HorizonActivity implements AdapterView.OnItemSelectedListener
{
    /**
     * Set in onCreate, so Close finishes the most recently created instance; it stays null until
     * the first onCreate.
     */
    protected static RegisterActivity instance = null;

    // Sets the activity type inherited from HorizonActivity
    {
	activityType = "I";
    }
    
    /**
     * Does nothing if no instance has been created yet.
     */
    public static void Close()
    {
	if (instance != null)
	    instance.finish();
    }
    
    /**
     * These resource strings are loaded in onCreate and held statically, so they keep the values
     * from the last created instance.
     */
    protected static String RegistrationPage;
    protected static String LinkPageUrl;
    protected static String LinkPageDisplay;
    protected static String Text_Register;
    protected static String Text_Please_Wait;
    /**
     * Line numbers up to this length have their '+' removed. Longer ones are kept exactly as the
     * telephony service returns them.
     */
    protected static int maxDigits = 19;

    public static String Text_Number;
    public static String Text_PIN;
    public static String Text_Activation_SMS_Sent;
    public static String Text_Select_Country;

    protected Spinner spinnerCountry;
    protected EditText editTextMobileNumber;
    protected TextView textViewCountryCode;
    protected ToggleButton toggleButtonAgree;
    protected TextView textViewViewEula;

    protected Button buttonLetsStart;
    protected Button buttonEnterCode;
    protected Button buttonShowReregistration;

    /**
     * Parallel lists filled together by CountryCodeHelper: index i of each list describes the same
     * country, and that index is also the spinner position.
     */
    protected List<String> countryCodes = new ArrayList<String>();
    protected List<String> countryList = new ArrayList<String>();
    protected List<String> countryIsoList = new ArrayList<String>();

    protected static int colourEnabled;
    protected ProgressDialog progress;
    protected TelephonyManager telephonyManager;
    /**
     * Set when the success dialog is shown; onPause calls Confirm on it if it is not null.
     */
    protected AlertDialogOk alertDialogOk = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.register);

	instance = this;
	RegistrationPage = getResources().getString(R.string.registration_page);

	LinkPageUrl = getResources().getString(R.string.link_page_url);
	LinkPageDisplay = getResources().getString(R.string.link_page_display);

	Text_Register = getResources().getString(R.string.Text_Register);
	Text_Please_Wait = getResources().getString(R.string.Text_Please_Wait);

	Text_Number = getString(R.string.Text_Number);
	Text_PIN = getString(R.string.Text_PIN);
	Text_Activation_SMS_Sent = getString(R.string.Text_Activation_SMS_Sent);
	Text_Select_Country = getString(R.string.Text_Select_Country);

	// The adapter reads the country lists in its constructor, so they are filled before the
	// spinner gets the adapter and before Init indexes into them in onResume.
	CountryCodeAdapter adapter = new CountryCodeAdapter(this);
	spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
	// Every selection, including the one Init makes in code, runs GetNumberAndCountryCode again
	// and refreshes the prefill.
	spinnerCountry.setOnItemSelectedListener(this);
	spinnerCountry.setAdapter(adapter);
	spinnerCountry.setPrompt(Text_Select_Country);

	editTextMobileNumber = (EditText) findViewById(R.id.editTextMobileNumber);

	textViewCountryCode = (TextView) findViewById(R.id.textViewCountryCode);

	toggleButtonAgree = (ToggleButton) findViewById(R.id.toggleButtonAgree);
	buttonLetsStart = (Button) findViewById(R.id.buttonLetsStart);
	buttonLetsStart.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {

		Activate();
	    }
	});
	
	buttonEnterCode = (Button) findViewById(R.id.buttonEnterCode);
	buttonEnterCode.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		// Opens the code-entry screen. onResume shows this button only while a registration is in
		// progress.
		Intent intent = new Intent(RegisterActivity.this, ProvisioningActivity.class);
		startActivity(intent);
	    }
	});
	
	buttonShowReregistration = (Button) findViewById(R.id.buttonShowReregistration);
	buttonShowReregistration.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		ShowReregister();
	    }
	});
	
	textViewViewEula = (TextView) findViewById(R.id.textViewViewEula);
	textViewViewEula.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		ShowEULA();
	    }
	});

	// Init and GetNumberAndCountryCode both use this manager, so they depend on onCreate having
	// run first.
	telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    protected void ShowReregister()
    {
	Intent intent = new Intent(this, ReregisterActivity.class);
	this.startActivity(intent);
    }

    protected String GetIMEI(TelephonyManager telephonyManager)
    {
	// The string concatenation turns a null device id into the text "null" instead of returning
	// null.
	String imei = "" + telephonyManager.getDeviceId();
	return imei;
    }

    /**
     * Fallback spinner position taken from CountryCodeHelper, used when the SIM country is not in
     * the ISO list.
     */
    protected static int defaultIndex = 0;

    /**
     * Row count comes from countryList, but items are the dialing codes from countryCodes. For
     * example, position 3 with code "44" returns the item "44" and shows the row text "+44".
     */
    public class CountryCodeAdapter extends BaseAdapter implements SpinnerAdapter
    {
	protected Activity activity;

	public CountryCodeAdapter(Activity activity)
	{
	    this.activity = activity;
	    GetCountryCodes(activity);
	}

	public void GetCountryCodes(Activity activity)
	{
	    CountryCodeHelper cch = new CountryCodeHelper();
	    cch.ReadCountryCodes(activity, countryCodes, countryList, countryIsoList);
	    defaultIndex = cch.GetDefaultIndex();
	}

	@Override
	public int getCount()
	{
	    return countryList.size();
	}

	@Override
	public Object getItem(int position)
	{
	    // Returns the code, not the name, which GetNumberAndCountryCode relies on when it casts
	    // the selected item to String.
	    return countryCodes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    // Inflates a new row only when no recycled view is passed in.
	    View view = convertView;
	    if (view == null)
	    {
		LayoutInflater vi = activity.getLayoutInflater();
		view = vi.inflate(R.layout.spinner_country_code, null);

	    }

	    TextView textViewCountryName = (TextView) view.findViewById(R.id.textViewCountryName);
	    TextView textViewCountryCode = (TextView) view.findViewById(R.id.textViewCountryCode);

	    String countryName = countryList.get(position);
	    String countryCode = countryCodes.get(position);

	    textViewCountryName.setText(countryName);
	    textViewCountryCode.setText("+" + countryCode);

	    return view;
	}
    }

    @Override
    public void onBackPressed()
    {
	// Back leaves the screen only after the app is configured; before that, pressing back does
	// nothing.
	if (Preferences.getBoolean(Preference.AlreadyConfigured))
	    super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	if (Preferences.getBoolean(Preference.RegisterInProgress))
	{
	    buttonEnterCode.setVisibility(View.VISIBLE);
	}
	else
	{
	    buttonEnterCode.setVisibility(View.GONE);
	}
	// Init sets the spinner selection, which fires onItemSelected and so fills in the number and
	// code.
	Init();
    }

    @Override
    protected void onPause()
    {
	HideKeyboard();
	if (alertDialogOk != null)
	{
	    alertDialogOk.Confirm();
	}
	super.onPause();
    }

    protected void Init()
    {
	// The SIM country ISO is upper-cased to match countryIsoList, e.g. "gb" becomes "GB".
	String countryCode = telephonyManager.getSimCountryIso().toUpperCase(Locale.getDefault());

	if (countryCode != null)
	{
	    int index = countryIsoList.indexOf(countryCode);

	    if (index > -1)
	    {
		spinnerCountry.setSelection(index, true);
	    }
	    else{
		spinnerCountry.setSelection(defaultIndex);
	    }
	}
    }

    protected void GetNumberAndCountryCode()
    {
	// The selected item is the bare dialing code, e.g. "44", with no '+'.
	String prefix = (String) spinnerCountry.getSelectedItem();

	String phoneNumber = telephonyManager.getLine1Number();

	if (!IsNullOrEmpty(phoneNumber))
	{
	    if (phoneNumber.length() > maxDigits)
	    {

	    }
	    else
	    {
		// Removes every '+', e.g. "+447700900123" becomes "447700900123".
		phoneNumber = telephonyManager.getLine1Number().replace("+", "");
	    }
	}

	if (!IsNullOrEmpty(phoneNumber))
	{
	    // Strips the country code once from the front, so with prefix "44" the field gets
	    // "7700900123".
	    if (phoneNumber.startsWith(prefix))
	    {
		phoneNumber = phoneNumber.replaceFirst(prefix, "");
	    }
	    // The field is overwritten only when a number is known, so text the user typed stays when
	    // the SIM gives none.
	    editTextMobileNumber.setText(phoneNumber);
	}

	textViewCountryCode.setText(prefix);
    }
    
    /**
     * Uses the same '+' stripping as GetNumberAndCountryCode, but returns "0" when no number is
     * available, so the result is never null or empty.
     */
    protected String TryGetPhoneNumber()
    {
	TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	String phoneNumber = tm.getLine1Number();
	
	if (!IsNullOrEmpty(phoneNumber))
	{
	    if (phoneNumber.length() > maxDigits)
	    {

	    }
	    else
	    {
		phoneNumber = tm.getLine1Number().replace("+", "");
	    }
	}
	
	if (IsNullOrEmpty(phoneNumber))
	{
	    phoneNumber = "0";		    
	}
	return phoneNumber;
    }
    
    protected void Activate()
    {
	// Nothing is sent unless the agreement toggle is checked; otherwise an error dialog is shown.
	if (toggleButtonAgree.isChecked())
	{
	    String phoneNumber = editTextMobileNumber.getText().toString();
	    String prefix = textViewCountryCode.getText().toString();
	    Activate(phoneNumber, prefix);
	}
	else
	{
	    AlertDialogError error = new AlertDialogError(this, "", AppStrings.Error_Accept_Terms_And_Conditions);
	    error.Show();
	}
    }

    private static String ActivationHost;
    private static String ActivationPage;
    private static int ActivationPort;
    
    public void Activate(String phoneNumber, String prefix){
	// An empty number only moves focus to the field, and nothing is sent.
	if (IsNullOrEmpty(phoneNumber))
	{
	    editTextMobileNumber.requestFocus();
	    return;
	}
	
	// With an empty prefix the method returns without sending anything.
	if (!IsNullOrEmpty(prefix))
	{
	    
	    // After Session.ReplaceInvalidDigits runs, leading zeros are removed one at a time, e.g.
	    // "07700900123" becomes "7700900123".
	    phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
	    
	    while (phoneNumber.startsWith("0"))
	    {
		phoneNumber = phoneNumber.replaceFirst("0", "");
	    }

	    // Drops any '+' so the pf parameter carries bare digits.
	    prefix = prefix.replace("+", "");

	    
	    ActivationHost = this.getResources().getString(R.string.activation_host);
	    ActivationPage = this.getResources().getString(R.string.quick_register_page);

	    try
	    {
		// A port resource that is not a number falls back to 443, the default https port.
		String port = this.getResources().getString(R.string.activation_port);
		ActivationPort = Integer.parseInt(port);
	    } catch (Exception e)
	    {
		ActivationPort = 443;
	    }
	    
	    final WebRequestRegister webRequest;
	    
	    try
	    {		
		// Language tag built from the default locale, e.g. "en-GB".
		String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		int downloadToken = Preferences.getInt(Preference.DownloadToken);
		// For example, this gives cli=7700900123&pf=44&lang=en-GB&dt=5.
		String query = "cli=" + phoneNumber + "&pf=" + prefix + "&lang=" + lang + "&dt=" + downloadToken;
		// The multi-argument URI constructor quotes characters that are not allowed in each part.
		// If it throws URISyntaxException, the catch below runs, so no request is sent and no
		// dialog is shown.
		URI url = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");

		webRequest = new WebRequestRegister(this, url, prefix, phoneNumber);
		// The request is sent before the dialog is built. The dismiss listener captures
		// webRequest, so closing the dialog stops loading.
		webRequest.Send(null);
		
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(this.getResources().getString(R.string.Text_Please_Wait));
		progress.setOnDismissListener(new DialogInterface.OnDismissListener()
		{		    
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
			if (webRequest != null)
			{
			    webRequest.StopLoading();
			}
		    }
		});
		progress.show();
	    } catch (URISyntaxException e)
	    {
	    }
	}
    }
    
    protected boolean IsNullOrEmpty(String string)
    {
	return Strings.isNullOrEmpty(string);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
	// Refills the number and code for the newly selected country.
	GetNumberAndCountryCode();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
    
    protected void HideKeyboard()
    {
	// Guarded so no call is made when the number field was never bound.
	if (editTextMobileNumber != null)
	{
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editTextMobileNumber.getWindowToken(), 0);
	}
    }
    
    protected void ShowEULA()
    {
	MainActivity.ShowEULAPage(this);
    }

    /**
     * Holds the prefix and number that were sent, so a successful reply can store them in
     * Preferences.
     */
    protected class WebRequestRegister extends WebRequest 
    {
	String prefix;
	String phoneNumber;

	public WebRequestRegister(Activity activity, URI url, String prefix, String phoneNumber)
	{
	    super(activity, url);	    	    
	    this.prefix = prefix;
	    this.phoneNumber = phoneNumber;
	}

	@Override
	protected void HandleResponse(String response)
	{
	    String status = "";
	    String message = "";
	    
	    // The reply has the form "STATUS;message", e.g. "SUCCESS;Code sent" gives status "SUCCESS"
	    // and message "Code sent". Any parts after the second are ignored.
	    String[] responses = response.split(";");
	    
	    // Splitting an empty reply yields one empty element, so the equals check is what catches
	    // the empty case.
	    if (responses.length == 0 || response.equals(""))
	    {
		ShowMessageWithOk(Error_Server_Error);
	    }
	    
	    status = responses.length > 0 ? responses[0] : "";

	    if (responses.length > 1)
	    {
		message = responses[1];
	    }	    

	    // Uses contains rather than equals, so any status that includes SUCCESS counts as success.
	    if (status.contains("SUCCESS"))
	    {
		response = response.replace("SUCCESS", "");
		
		Preferences.setBoolean(Preference.RegisterInProgress, true);
		
		try
		{
		    // If the prefix is not numeric, NumberFormatException skips both stores. For prefix 1,
		    // the first three digits become the area code, e.g. "2125550100" stores 212.
		    int prefix = Integer.parseInt(this.prefix); 
		    Preferences.setInt(Preference.CountryCode, prefix);
		    
		    if (prefix == 1)
		    {
			String areaCode = phoneNumber.substring(0, 3);
			int area = Integer.parseInt(areaCode);
			Preferences.setInt(Preference.AreaCode, area);
		    }
		}
		catch (NumberFormatException e)
		{
		    
		}
		
		ShowActivationSuccess(activity, message);
		
		// The visibility change is posted to the UI thread through the outer activity.
		RegisterActivity.this.runOnUiThread(new Runnable()
		{		    
		    @Override
		    public void run()
		    {
			buttonEnterCode.setVisibility(View.VISIBLE);
		    }
		});
		
	    }
	    else if (status.equalsIgnoreCase("WRONGPARAMETERS"))
	    {
		ShowMessageWithOk(message);
	    }
	    else if (status.equalsIgnoreCase("WRONGNUMBERFORMAT"))
	    {
		ShowMessageWithOk(message);
	    }
	    else if (status.equalsIgnoreCase("NOSUCHPREFIX"))
	    {
		// Shows fixed text here and ignores the server message.
		ShowMessageWithOk("Invalid Country Code");
	    }

	    if (progress != null)
	    {		
		// Dismissing also fires the dismiss listener, which calls StopLoading on this request.
		progress.dismiss();
	    }
	}

	private boolean ShowActivationSuccess(Activity activity, String message)
	{
	    // Kept in the outer field so onPause can confirm it.
	    alertDialogOk = new AlertDialogOk(activity, Text_Activation_SMS_Sent, message);
	    alertDialogOk.Show();
	    return true;
	}
    }
}
