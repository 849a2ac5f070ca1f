/*
 * Asks the server to buy one sticker set through a signed GET URL and checks that the JSON reply
 * carries its status fields. The URL uses the lowercase /stickersetid/ segment.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStickerTask extends AbstractRESTfulGetTask {
	protected static final String URL_Sticker_Set_ID = "/stickersetid/";
	protected static final String PurchaseDir = "purchase";
	protected static final String JSON_Credit_Balance = "creditbalance";
	protected static final String JSON_Code = "code";
	protected static final String JSON_System_Message = "systemmessage";
	protected static final String JSON_Display_Message = "displaymessage";

	protected String stickerSetID;

	public PurchaseStickerTask(Activity activity, String stickerSetID, boolean showProgress) {
		super(activity, showProgress);

		this.stickerSetID = stickerSetID;
	}

	protected String CreateURL() {
		StringBuilder URL = new StringBuilder(super.CreateBaseURL());

		URL.append(URL_Sticker_Set_ID + stickerSetID);
		// The signature covers the base URL, /stickersetid/, the set ID and a trailing slash, so
		// the /purchase segment appended after it is outside the signed text.
		URL.append("/signature/" + GetSignature(URL.toString() + "/"));
		URL.append("/" + PurchaseDir);
		return URL.toString();
	}

	protected int ParseJSONArray(JSONArray jArray) throws JSONException {
		return -1;
	}

	/**
	 * Each getString throws JSONException if its key is absent, so 0 comes back only when code,
	 * creditbalance, systemmessage and displaymessage are all present; the values are not stored.
	 */
	protected int ParseJSONObject(JSONObject jo) throws JSONException {
		jo.getString(JSON_Code);
		jo.getString(JSON_Credit_Balance);
		jo.getString(JSON_System_Message);
		jo.getString(JSON_Display_Message);
		return 0;
	}

}
