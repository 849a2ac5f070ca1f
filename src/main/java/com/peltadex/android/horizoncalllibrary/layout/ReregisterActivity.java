/*
 * Lets an existing user reregister with a phone number and PIN. Activate reads both fields and
 * does nothing unless both are non-empty; otherwise it starts a ReregisterTask and sets the
 * country code from the number. ActivateApp marks the app as configured, closes
 * NewRegisterActivity and starts a group memberships check against MainActivity.instance. The
 * keyboard is hidden on pause, and any progress dialog is dismissed on stop.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.ReregisterTask;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class ReregisterActivity extends HorizonActivity
{
	protected EditText editTextNumber;
	protected EditText editTextPin;
	/**
	 * Instance fields, assigned in onCreate with this instance's buttons.
	 */
	protected Button buttonBack;
	protected Button buttonReregister;
	protected TelephonyManager telephonyManager;
	
	private ProgressDialog progress;
	
	private static final String logTag = ReregisterActivity.class.getName();
	public static boolean inProgress = false;
	protected final static int AutoProvisionCode = 10001;
		
	/**
	 * Assigned for each instance, before onCreate.
	 */
	{
		activityType = "J";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reregister);		
		
		this.editTextNumber = (EditText)findViewById(R.id.editTextNumber);
		this.editTextPin = (EditText)findViewById(R.id.editTextPin);
		this.buttonBack = (Button)findViewById(R.id.buttonBack);
		this.buttonReregister = (Button)findViewById(R.id.buttonReregister);		
		
		this.buttonReregister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Activate(v);
			}
		});
		
		this.buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
	}

    @Override
    protected void onPause()
    {
        HideKeyboard();
        super.onPause();
    }

    protected void HideKeyboard()
    {
        // The field is null before onCreate has run, so this guard skips the input manager lookup
        // then.
        if (editTextPin == null) return;
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextPin.getWindowToken(), 0);
    }
	
	public void Activate(View view)
	{
		String number = editTextNumber.getText().toString();
		String pin = editTextPin.getText().toString();

		// If either field is empty nothing happens, and the user is not told.
		if(!IsNullOrEmpty(number) && !IsNullOrEmpty(pin))
		{
			try
			{
				Reregister(number, pin);
			}
			catch (ClientProtocolException e)
			{
				// ClientProtocolException is a subclass of IOException, so it must be caught
				// first; both are only logged with an empty message.
				Session.logMessage(logTag, "", e);
			}
			catch (IOException e)
			{
				Session.logMessage(logTag, "", e);
			}
		}
	}
	
	public void Reregister(String number, String pin) throws IOException
	{	
		ReregisterTask reregisterTask = new ReregisterTask(this, number, pin);
		reregisterTask.Execute();
		
		// The country code is set from the typed number once Execute has returned.
		Session.SetCountryCodeFromNumber(this, number);
	}

	
	@Override
    protected void onStop() {
		// The dialog is dismissed only if one was assigned, so a stopped activity leaves no
		// progress dialog showing.
		if(progress!=null)
			progress.dismiss();

        super.onStop();
    }
	
	public void ActivateApp()
	{	
		// The configured flag is set before NewRegisterActivity.Close, and the membership check
		// starts last.
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		NewRegisterActivity.Close();
		
		GroupMembershipsCheckerTask groupMembershipsCheckerTask = new GroupMembershipsCheckerTask(MainActivity.instance, false);
		groupMembershipsCheckerTask.Execute();
	}
	
	protected boolean IsNullOrEmpty(String string)
	{
		return Strings.isNullOrEmpty(string);
	}

}
