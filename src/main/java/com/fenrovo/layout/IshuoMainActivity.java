/*
 * Extends the library's main activity. It builds top-up links from the stored extension and PIN,
 * and supplies its own settings tab and welcome screen. It also turns incoming view links into
 * billing or sharing screens. onNewIntent reads the link's host and query values into fields, and
 * ShowBilling or ShowSharing then copies those fields into extras for the activity they start.
 */
package com.fenrovo.layout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.DialpadFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.selvonix.R;
import com.fenrovo.wechat.AllShareActivity;

public class IshuoMainActivity extends MainActivity
{
	/**
	 * Hold query values from the most recent incoming link so that ShowBilling and ShowSharing can
	 * pass them on.
	 */
	private String cli = "";
	private String amount = "";
    private String code = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void CreditTopUp() {
		long ext = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		
		String title = this.getResources().getString(R.string.Text_Top_Up);
		String TopUpPage = this.getResources().getString(R.string.topup_page);
		String AccountPage = this.getResources().getString(R.string.account_page2);;
		// With an extension of 1001 and a PIN of 42, this opens account_page2 + topup_page +
		// "?cli=1001&pin=42".
		MainActivity.OpenBrowser(this, title, AccountPage + TopUpPage + "?cli=" + ext + "&pin=" + pin);
	}
	
	
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            String intentAction = data != null ? data.getHost() : null;
            // getQueryParameter returns null for an absent parameter, and null is not equal to "".
            // Only a parameter that is present but empty therefore leads to the toast.
            if(data != null && "wechat".equals(intentAction)) {
            	cli = data.getQueryParameter("cli");
            	amount = data.getQueryParameter("amount");
            	if(!"".equals(cli) && !"".equals(amount)) {
            		ShowBilling();
            	}
            	else {
            		Toast.makeText(getApplicationContext(), "empty params", Toast.LENGTH_LONG).show();
            	}
            }
            else if(data != null && "share".equals(intentAction)) {
            	//echo data
                code = data.getQueryParameter("code");
                Toast.makeText(getApplicationContext(), "params: " + code, Toast.LENGTH_LONG).show();
                ShowSharing();
            }
        }
        // Calls the base handling last, after any billing or sharing screen has been started.
        super.onNewIntent(intent);
    }
	
    
    //show sharing
    private void ShowSharing() {
    	 Intent allshareIntent = new Intent(IshuoMainActivity.this, AllShareActivity.class);
     	Bundle bundle = new Bundle();
     	bundle.putString("code", code);
     	allshareIntent.putExtras(bundle);
    	startActivity(allshareIntent);
    }
    
    
    @Override
    public void ShowBilling() {
    	Intent billingIntent = new Intent(IshuoMainActivity.this, BillingActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("cli", cli);
    	bundle.putString("amount", amount);
    	billingIntent.putExtras(bundle);
    	startActivity(billingIntent);
    }
	
	@Override
	protected void SetTabClasses()
	{
		// Keeps the library's dialpad, conversations and contacts tabs, and puts this app's
		// settings fragment in the settings tab.
		dialpadTabClass = DialpadFragment.class;
		messageConversationsTabClass = MessageConversationsFragment.class;
		contactsTabClass = ContactsFragment.class;
		settingsTabClass = IshuoSettingFragment.class;
	}
	
	@Override
	public void ShowWelcome() {
		Intent intent = new Intent(this, AishuoWelcomeActivity.class);
		startActivity(intent);
	}
	
}
