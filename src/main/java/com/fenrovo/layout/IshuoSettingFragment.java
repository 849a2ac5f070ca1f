/*
 * Replaces the library settings actions with pages opened in the app's browser screen. Each page
 * link joins an account base URL, a page path and the stored extension and PIN as cli and pin
 * query values. Sharing opens AllShareActivity instead.
 */
package com.fenrovo.layout;

import android.content.Intent;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.selvonix.R;
import com.fenrovo.wechat.AllShareActivity;

public class IshuoSettingFragment extends SettingsFragment
{
	
	@Override
	public void CreditTopUp(View view) {
		long ext = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		
		String title = this.getResources().getString(R.string.Text_Top_Up);
		String TopUpPage = this.getResources().getString(R.string.topup_page);
		// Sets the inherited AccountPage field, so its value changes for the whole fragment and
		// not just for this call.
		AccountPage = this.getResources().getString(R.string.account_page2);
		MainActivity.OpenBrowser(this.getActivity(), title, AccountPage + TopUpPage + "?cli=" + ext + "&pin=" + pin);
	}

	@Override
	public void ShowSharePage() {
		//show share page
		Intent shareIntent = new Intent();
		shareIntent.setClass(getActivity(), AllShareActivity.class);
		startActivity(shareIntent);
	}

	@Override
	public void ShowRentNumberPage() {
		long ext = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		
		// Uses the top-up title even though this page is the rent-number page.
		String title = this.getResources().getString(R.string.Text_Top_Up);
		String RentNumberPage = this.getResources().getString(R.string.purchase_did_page);
		AccountPage = this.getResources().getString(R.string.account_page2);
		MainActivity.OpenBrowser(this.getActivity(), title, AccountPage + RentNumberPage + "?cli=" + ext + "&pin=" + pin);
	}

	@Override
	public void ShowRatesPage() {
		long ext = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);
		
		String title = this.getResources().getString(R.string.Text_Rates);
		String TopUpPage = this.getResources().getString(R.string.rates_page);
		// Rates use account_page as the base, while the other links use account_page2.
		AccountPage = this.getResources().getString(R.string.account_page);
		MainActivity.OpenBrowser(this.getActivity(), title, AccountPage + TopUpPage + "?cli=" + ext + "&pin=" + pin);
	}
}
