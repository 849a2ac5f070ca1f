package com.selvonix.tabs;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test-only additions to the billing stand-in (buys stay the stand-in's: refused, unpaid): the
 * test's product catalogue, and purchases the test itself has paid for, which the store then
 * reports as owned. It counts the app's purchase queries and consumptions.
 */
public class TestBilling extends InAppBillingService.UnpaidBilling
{
	public final List<String> products = new ArrayList<String>();
	public final List<String> paid = new ArrayList<String>();
	public int consumed, purchasesAsked;

	/** Binding to the Play Store's billing service gives this billing. */
	public TestBilling Install()
	{
		Intent bind = new Intent(InAppBillingService.ACTION_BIND).setPackage("com.android.vending");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), this);
		return this;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle result = super.getSkuDetails(apiVersion, packageName, type, skusBundle);
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (products.contains(sku))
				details.add("{\"productId\":\"" + sku + "\",\"title\":\"Credit " + sku + "\",\"price\":\"1.00\"}");
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		purchasesAsked++;
		Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String sku : paid)
		{
			data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
			signatures.add("test");
		}
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		consumed++;
		return super.consumePurchase(apiVersion, packageName, purchaseToken);
	}
}
