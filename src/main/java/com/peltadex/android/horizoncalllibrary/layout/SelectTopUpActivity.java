/*
 * Each of the three top-up buttons opens its own screen or page and then finishes this one, so
 * leaving that screen returns to whatever was below this chooser; the back button only finishes.
 * WebTopUp builds the page address from string resources and the stored user extension and PIN.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

/**
 * Lets the user choose how to top up credit: with a voucher (VoucherTopUpActivity), by a Google
 * Play purchase (GoogleInAppPurchasesActivity) or on the account's web top-up page.
 */
public class SelectTopUpActivity extends HorizonActivity
{
	{
		activityType = "M";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_top_up);

		((Button) findViewById(R.id.buttonTopUpVoucher)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SelectTopUpActivity.this, VoucherTopUpActivity.class));
				finish();
			}
		});
		((Button) findViewById(R.id.buttonTopUpGoogle)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SelectTopUpActivity.this, GoogleInAppPurchasesActivity.class));
				finish();
			}
		});
		((Button) findViewById(R.id.buttonTopUpWeb)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebTopUp();
				finish();
			}
		});
		((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Opens the account's top-up page for this user, as IshuoMainActivity.CreditTopUp does.
	 */
	private void WebTopUp()
	{
		long ext = Preferences.getLong(Preference.UserExt);
		long pin = Preferences.getLong(Preference.UserPIN);

		String title = getResources().getString(R.string.Text_Top_Up);
		String topUpPage = getResources().getString(R.string.topup_page);
		String accountPage = getResources().getString(R.string.account_page2);
		// The address is accountPage followed by topUpPage, with the extension and PIN as the cli
		// and pin query parameters; for example, extension 1234 and PIN 5678 end the address in
		// ?cli=1234&pin=5678.
		MainActivity.OpenBrowser(this, title, accountPage + topUpPage + "?cli=" + ext + "&pin=" + pin);
	}
}
