/*
 * Installs TestBilling at the start of each test; it answers the billing calls and counts what the
 * app asks for: purchasesAsked, consumed, and the products on sale or paid. The first test comes
 * in through registration against a started server and waits for the purchase screen. The other
 * two build the purchase screen directly with Robolectric after App.Start. The pending-purchase
 * preference and the consumed count then show whether a purchase was treated as finished.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.layout.GoogleInAppPurchasesActivity;
import com.selvonix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app purchase. Products are listed and a buy comes back unpaid from the billing stand-in;
 * a pending purchase is taken up on registration and stays pending until the server confirms it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest extends JobTest
{
	@Test
	public void PendingPurchaseIsReportedOnRegistrationAndStaysPending() throws Exception
	{
		TestBilling billing = new TestBilling().Install();
		// credit_5 is marked as paid, so the billing answer holds one owned purchase.
		billing.paid.add("credit_5");
		// The pending flag is set before registration, and the test then expects the purchase
		// screen to be started.
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
		server = App.Server();
		App.StartRegistering(server);
		// Registration runs in the background, so the test polls App.Peek until the next started
		// screen is the purchase screen.
		App.Await("the purchase screen", () -> {
			Intent next = App.Peek();
			return next != null && next.getComponent().getClassName().equals(GoogleInAppPurchasesActivity.class.getName());
		});
		App.Follow(GoogleInAppPurchasesActivity.class);
		// The owned purchase goes to the receipt check (a page load, which Robolectric's WebView
		// does not make), and is not consumed before the server confirms it.
		android.app.Dialog verifying = App.Dialog();
		assertTrue(verifying instanceof android.app.ProgressDialog);
		// Purchases were asked for once and nothing was consumed. The pending flag stays set
		// because the receipt check never completes here.
		assertEquals(1, billing.purchasesAsked);
		assertTrue(Preferences.getBoolean(Preference.HasPendingGooglePurchases));
		assertEquals(0, billing.consumed);
	}

	@Test
	public void ProductsAreListedAndABuyComesBackUnpaid()
	{
		TestBilling billing = new TestBilling().Install();
		billing.products.add("credit_5");
		billing.products.add("credit_10");
		App.Start();
		// Three ids are configured, but billing offers only two of them, so credit_99 is dropped
		// and the list holds 2 rows.
		Preferences.setString(Preference.GoogleItemIDs, "credit_5,credit_10,credit_99");
		Preferences.setBoolean(Preference.HasPendingGooglePurchases, true);
		GoogleInAppPurchasesActivity purchases = Robolectric.buildActivity(GoogleInAppPurchasesActivity.class).setup().get();
		App.Idle();
		ListView list = (ListView) purchases.findViewById(R.id.listViewProducts);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, purchases.findViewById(R.id.textViewEmpty).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("credit_5", ((TextView) row.findViewById(R.id.textViewProductID)).getText().toString());

		// The buy comes back unpaid: no purchase screen is started for a result, the pending flag
		// is cleared, the screen finishes and nothing is consumed.
		row.findViewById(R.id.linearLayoutListRow).performClick();
		App.Idle();
		assertEquals(null, org.robolectric.Shadows.shadowOf(purchases).getNextStartedActivityForResult());
		assertFalse(Preferences.getBoolean(Preference.HasPendingGooglePurchases));
		assertTrue(purchases.isFinishing());
		assertEquals(0, billing.consumed);
	}

	@Test
	public void WithoutProductsOnSaleTheEmptyTextShows()
	{
		new TestBilling().Install();
		App.Start();
		// One id is configured, but billing has no products on sale, so the empty text is VISIBLE.
		Preferences.setString(Preference.GoogleItemIDs, "credit_5");
		GoogleInAppPurchasesActivity purchases = Robolectric.buildActivity(GoogleInAppPurchasesActivity.class).setup().get();
		App.Idle();
		assertEquals(View.VISIBLE, purchases.findViewById(R.id.textViewEmpty).getVisibility());
	}
}
