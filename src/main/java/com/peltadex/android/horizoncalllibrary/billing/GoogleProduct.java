package com.peltadex.android.horizoncalllibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app product as listed by the billing service's getSkuDetails (one DETAILS_LIST entry).
 */
public class GoogleProduct
{
	public final String productId;
	public final String title;
	public final String price;

	/**
	 * @throws JSONException when the entry has no productId, title or price
	 */
	public GoogleProduct(JSONObject object) throws JSONException
	{
		productId = object.getString("productId");
		title = object.getString("title");
		price = object.getString("price");
	}
}
