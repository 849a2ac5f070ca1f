package com.peltadex.android.horizoncalllibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as returned by the billing service (INAPP_PURCHASE_DATA), with its data signature.
 */
public class PurchasedGoogleProduct
{
	public final String productId;
	public final String purchaseToken;
	public final String signature;

	/**
	 * @throws JSONException when the purchase data has no productId or purchaseToken
	 */
	public PurchasedGoogleProduct(JSONObject object, String signature) throws JSONException
	{
		productId = object.getString("productId");
		purchaseToken = object.getString("purchaseToken");
		this.signature = signature;
	}
}
