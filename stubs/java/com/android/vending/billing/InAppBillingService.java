// Stand-in for the Google Play Store's in-app billing service (bound with action
// com.android.vending.billing.InAppBillingService.BIND), which is not available here. It always
// answers unpaid: nothing is for sale, nothing is owned, a buy is refused and nothing can be
// consumed. It has no setting that changes this.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Bound service whose binder is an UnpaidBilling.
 */
public class InAppBillingService extends Service
{
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/**
	 * Play billing response codes used in the answers.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final IBinder binder = new UnpaidBilling();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * The billing answers of an account that has paid for nothing.
	 */
	public static class UnpaidBilling extends IInAppBillingService.Stub
	{
		/**
		 * No product is offered: OK with an empty details list.
		 */
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		/**
		 * The item cannot be bought, so no buy intent is given.
		 */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}

		/**
		 * Nothing is owned: OK with empty purchase and signature lists.
		 */
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return RESULT_ITEM_NOT_OWNED;
		}
	}
}
