/*
 * TopUp parses the four fields, reads the terminal and billing ids from preferences, disables the
 * button and runs CreditTopUp on a worker thread. The integer it returns goes back to the UI
 * thread into ShowResult, which re-enables the button and picks the message: 200 is success, -2 is
 * no connection, and any other value is shown as a refusal with its number. On success the
 * settings screen is refreshed and the fields are cleared for the next voucher.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

/**
 * Tops up credit with a voucher: the user enters the voucher's CVC and its three PINs, and
 * ServerHub.CreditTopUp redeems them on the voice server for this terminal (Preference.TerminalID)
 * and account (Preference.BillingID). The new balance, or the server's refusal, is shown.
 */
public class VoucherTopUpActivity extends HorizonActivity
{
	{
		activityType = "T";
	}

	/**
	 * Result codes from CreditTopUp that ShowResult tells apart; every other value counts as a
	 * refusal.
	 */
	private static final int ResultOk = 200;
	private static final int ResultOffline = -2;

	private EditText editTextVoucherCvc;
	private EditText editTextVoucherPin1;
	private EditText editTextVoucherPin2;
	private EditText editTextVoucherPin3;
	private Button buttonTopUp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voucher_top_up);

		editTextVoucherCvc = (EditText) findViewById(R.id.editTextVoucherCvc);
		editTextVoucherPin1 = (EditText) findViewById(R.id.editTextVoucherPin1);
		editTextVoucherPin2 = (EditText) findViewById(R.id.editTextVoucherPin2);
		editTextVoucherPin3 = (EditText) findViewById(R.id.editTextVoucherPin3);
		buttonTopUp = (Button) findViewById(R.id.buttonTopUp);

		buttonTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopUp();
			}
		});
		((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void TopUp()
	{
		final long cvc;
		final long pin1;
		final long pin2;
		final long pin3;
		// Each field must parse as a long after trimming; an empty or non-numeric field, or one
		// too long for a long, stops here before any server call, with the button still enabled.
		try {
			cvc = Long.parseLong(editTextVoucherCvc.getText().toString().trim());
			pin1 = Long.parseLong(editTextVoucherPin1.getText().toString().trim());
			pin2 = Long.parseLong(editTextVoucherPin2.getText().toString().trim());
			pin3 = Long.parseLong(editTextVoucherPin3.getText().toString().trim());
		} catch (NumberFormatException ex) {
			MainActivity.ShowMessageError(this, "Please enter the voucher's CVC and PINs.");
			return;
		}

		final String terminalId = Preferences.getString(Preference.TerminalID);
		final long billingId = Preferences.getLong(Preference.BillingID);

		// Stays disabled until ShowResult runs, so a second tap cannot send the same voucher while
		// the first request is pending.
		buttonTopUp.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int result = Session.Server.CreditTopUp(terminalId, billingId, cvc, pin1, pin2, pin3);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowResult(result);
					}
				});
			}
		}).start();
	}

	private void ShowResult(int result)
	{
		// The screen may have closed while the server answered; then nothing is shown and the
		// button is not touched.
		if (isFinishing())
			return;
		buttonTopUp.setEnabled(true);

		if (result == ResultOk) {
			// Refreshes the settings screen so it matches the balance shown in the message below.
			SettingsFragment.UpdateScreen();
			MainActivity.ShowMessageWithOk(this, "Your credit is now " + ServerHub.userInfo.GetCreditBalance());
			editTextVoucherCvc.setText("");
			editTextVoucherPin1.setText("");
			editTextVoucherPin2.setText("");
			editTextVoucherPin3.setText("");
		} else if (result == ResultOffline) {
			MainActivity.ShowMessageError(this, AppStrings.Text_No_Internet_Connection);
		} else {
			// The raw code is shown; for example, a result of 3 reads "The voucher was not
			// accepted (3)."
			MainActivity.ShowMessageError(this, "The voucher was not accepted (" + result + ").");
		}
	}
}
