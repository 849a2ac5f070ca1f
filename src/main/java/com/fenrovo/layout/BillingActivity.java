package com.fenrovo.layout;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.layout.HorizonActivity;
import com.selvonix.R;

import wxpay.WXPay;

/**
 * Pays, by WeChat Pay, the amount in the extra "amount" for the account in the extra "cli" (from a
 * wechat?cli=&amount= link, see IshuoMainActivity.ShowBilling). The pay button asks WeChat Pay
 * for a prepay id and pays it; the screen then shows how the payment ended.
 */
public class BillingActivity extends HorizonActivity
{
	{
		activityType = "X";
	}

	private String cli;
	private String amount;
	private Button buttonPay;
	private TextView textViewStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wx_pay);
		setTitle(R.string.pay_by_wx_title);

		cli = getIntent().getStringExtra("cli");
		amount = getIntent().getStringExtra("amount");

		((TextView) findViewById(R.id.textViewCli)).setText("Account: " + cli);
		((TextView) findViewById(R.id.textViewAmount)).setText("Amount: " + amount);
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);

		buttonPay = (Button) findViewById(R.id.unifiedorder_btn);
		buttonPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pay();
			}
		});
	}

	private void Pay()
	{
		buttonPay.setEnabled(false);
		textViewStatus.setText(R.string.getting_prepayid);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final WXPay.PayResp answer = new WXPay().Pay(cli, amount);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowResult(answer);
					}
				});
			}
		}).start();
	}

	private void ShowResult(WXPay.PayResp answer)
	{
		buttonPay.setEnabled(true);
		String result = answer.errCode == WXPay.ERR_OK ? "Paid." : getString(R.string.pay_by_wx_error, answer.errStr);
		textViewStatus.setText(getString(R.string.payresult) + ": " + result);
	}
}
