/*
 * Taps the settings rows, the dialer and incoming links on the main activity, then checks the
 * intents the app starts. The top-up, rates and rent-number rows open account pages that carry
 * App.Ext and the PIN read from the test server. The share row and the share link give a chooser
 * whose ACTION_SEND text holds the invite link. A wechat link opens BillingActivity, which reports
 * that the payment was not taken. Page builds each expected URL up to the PIN, and each test
 * appends the PIN itself.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.fenrovo.layout.BillingActivity;
import com.fenrovo.layout.IshuoMainActivity;
import com.fenrovo.wechat.AllShareActivity;
import com.selvonix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * Account pages in the browser (with the ext and PIN), share and invite, and the WeChat Pay link to
 * BillingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpAndShareJobTest extends JobTest
{
	private static String Page(String page)
	{
		return "http://localhost:8080/account/" + page + "?cli=" + App.Ext + "&pin=";
	}

	@Test
	public void TopUpRatesAndRentNumberRowsOpenAccountPagesWithExtAndPin() throws Exception
	{
		server = App.Server();
		IshuoMainActivity main = App.StartOnline(server);
		// The PIN comes from the server's own account, so the expected URLs hold what the server
		// issued.
		String pin = String.valueOf(server.GetAccount(App.Ext).pin);
		App.Tap(main, R.id.buttonTabSettings);

		App.Tap(main, R.id.tableRowTopUp);
		// Uri equality compares the whole string, so the query parameters must come in exactly
		// this order.
		assertEquals(Uri.parse(Page("topup") + pin), App.Next().getData());
		App.Tap(main, R.id.tableRowRates);
		assertEquals(Uri.parse(Page("rates") + pin), App.Next().getData());
		App.Tap(main, R.id.tableRowRentNumber);
		Intent rent = App.Next();
		assertEquals(Intent.ACTION_VIEW, rent.getAction());
		assertEquals(Uri.parse(Page("did") + pin), rent.getData());
	}

	@Test
	public void OutOfCreditCallOffersTopUpInsteadOfCalling() throws Exception
	{
		server = App.Server();
		IshuoMainActivity main = App.StartOnline(server);
		App.Tap(main, R.id.buttonDial5);
		App.Tap(main, R.id.buttonDialCall);
		// Confirming the dialog that follows Call is expected to open the top-up page instead of
		// placing a call.
		App.TapDialog(R.id.buttonConfirm);
		Intent page = App.Next();
		assertEquals(Uri.parse(Page("topup") + server.GetAccount(App.Ext).pin), page.getData());
	}

	@Test
	public void ShareLinkShareRowAndInviteRowShareTheInvite()
	{
		App.SeedRegistered();
		Robolectric.buildActivity(IshuoMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("selvonix://share?code=7"))).setup();
		App.Idle();
		// The link's code parameter shows up in a toast and is carried into the shared text.
		// AllShareActivity is finishing once it has started the chooser.
		assertEquals("params: 7", ShadowToast.getTextOfLatestToast());
		AllShareActivity share = App.Follow(AllShareActivity.class);
		assertEquals("Join me for free calls and messages: http://localhost:8080/share?code=7", SharedText(App.Next()));
		assertTrue(share.isFinishing());

		IshuoMainActivity main = App.Start();
		App.Tap(main, R.id.buttonTabSettings);
		App.Tap(main, R.id.tableRowShare);
		App.Follow(AllShareActivity.class);
		// Without a code, the settings share row shares the bare link.
		assertEquals("Join me for free calls and messages: http://localhost:8080/share", SharedText(App.Next()));
		App.Tap(main, R.id.tableRowInvite);
		assertEquals(Uri.parse("http://localhost:8080/invite_page?cli=" + App.Ext), App.Next().getData());
	}

	private static String SharedText(Intent chooser)
	{
		// The chooser wraps the real send intent in EXTRA_INTENT. SharedText unwraps it and
		// asserts ACTION_SEND before it reads EXTRA_TEXT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void WeChatLinkOpensBillingWhichAnswersUnpaid()
	{
		IshuoMainActivity main = App.Start();
		// newIntent delivers the link to the main activity that is already running instead of
		// starting a new one.
		App.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("selvonix://wechat?cli=" + App.Ext + "&amount=5")));
		BillingActivity billing = App.Follow(BillingActivity.class);
		assertEquals("Amount: 5", ((TextView) billing.findViewById(R.id.textViewAmount)).getText().toString());
		App.Tap(billing, R.id.unifiedorder_btn);
		TextView status = (TextView) billing.findViewById(R.id.textViewStatus);
		// The payment answer arrives asynchronously, so the test waits for the status prefix
		// before it checks the message.
		App.Await("the payment answer", () -> status.getText().toString().startsWith("Payment result"));
		assertTrue(status.getText().toString(), status.getText().toString().contains("did not take the payment"));

		// With an empty cli and amount the app only shows a toast, and no activity is started.
		App.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("selvonix://wechat?cli=&amount=")));
		App.Idle();
		assertEquals("empty params", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
