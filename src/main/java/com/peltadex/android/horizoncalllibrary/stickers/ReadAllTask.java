/*
 * Downloads a whole sticker set, whose reply object carries the set's metadata plus a stickers
 * array. ParseJSONObject turns the metadata into a StickerSet, saves it through Session and flags
 * it as downloaded. It then builds a Sticker from each array element and writes it to file storage
 * under the setid from the reply, not the one in the URL. CreateURL signs the base URL,
 * /stickersetid/ and the set ID before appending /readall.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadAllTask extends AbstractRESTfulGetTask {
	protected String stickerSetID;

	protected static final String URL_Sticker_Set_ID = "/stickersetid/";
	protected static final String ReadAllDir = "readall";

	protected static final String JSON_SET_ID = "setid";
	protected static final String JSON_SET_NAME = "setname";
	protected static final String JSON_DESCRIPTION = "description";
	protected static final String JSON_TITLE_GRAHPIC_ID = "titlegraphicid";
	protected static final String JSON_TAB_GRAPHIC_ID = "tabgraphicid";
	protected static final String JSON_RANK = "rank";
	protected static final String JSON_DATE_CREATED = "datecreated";
	protected static final String JSON_DATE_UPDATED = "dateupdated";
	protected static final String JSON_TERMS_AND_CONDITIONS = "tandc";
	protected static final String JSON_PREVIOUS_PRICE = "previousprice";
	protected static final String JSON_CATEGORY = "category";
	protected static final String JSON_PRICE = "price";
	protected static final String JSON_OWNED = "owned";
	protected static final String JSON_Stickers = "stickers";

	public ReadAllTask(Activity activity, String stickerSetID, boolean showProgress) {
		super(activity, showProgress);

		this.stickerSetID = stickerSetID;

	}

	protected String CreateURL() {
		String URLA = super.CreateBaseURL();
		StringBuilder URL = new StringBuilder(URLA);

		URL.append(URL_Sticker_Set_ID + stickerSetID);
		URL.append("/signature/" + GetSignature(URL.toString() + "/"));
		URL.append("/" + ReadAllDir);
		return URL.toString();
	}

	/**
	 * An array reply is accepted with 0, and nothing is stored.
	 */
	protected int ParseJSONArray(JSONArray jArray) throws JSONException {
		return 0;
	}

	protected int ParseJSONObject(JSONObject jo) throws JSONException {

		String setID = jo.getString(JSON_SET_ID);
		String setName = jo.getString(JSON_SET_NAME);
		String description = jo.getString(JSON_DESCRIPTION);
		String titleGraphicID = jo.getString(JSON_TITLE_GRAHPIC_ID);
		String tabGraphicID = jo.getString(JSON_TAB_GRAPHIC_ID);
		// getInt and getDouble throw JSONException when a key is missing or not numeric, so rank
		// and both prices are required.
		int rank = jo.getInt(JSON_RANK);
		String dateCreated = jo.getString(JSON_DATE_CREATED);
		String dateUpdated = jo.getString(JSON_DATE_UPDATED);
		String tandC = jo.getString(JSON_TERMS_AND_CONDITIONS);
		double previousPrice = jo.getDouble(JSON_PREVIOUS_PRICE);
		String category = jo.getString(JSON_CATEGORY);
		double price = jo.getDouble(JSON_PRICE);

		// owned is the only optional field; when the key is absent it stays false.
		boolean owned = false;

		if (jo.has(JSON_OWNED)) {
			owned = jo.getBoolean(JSON_OWNED);
		}

		StickerSet ss = new StickerSet(setID, setName, description, titleGraphicID, tabGraphicID, rank, dateCreated, dateUpdated, tandC, previousPrice, category, price, owned);
		// The set is saved and flagged as downloaded before any sticker is parsed, so a
		// JSONException inside the loop leaves the flag set with only some stickers written.
		Session.AddOrUpdateStickerSet(ss.GetID(), ss.GetJSON(), null);
		Session.SetStickerSetDownloaded(ss.GetID(), true, null);

		JSONArray stickerArray = jo.getJSONArray(JSON_Stickers);

		for (int i = 0; i < stickerArray.length(); i++) {

			JSONObject sticker = stickerArray.getJSONObject(i);
			// Each element is turned back into text because this Sticker constructor parses a
			// string. Its id must be a full shop ID of at least nine characters, since characters
			// 6 to 8 become the file name: a1b2c300f gives 00f.
			String stickerData = sticker.toString();
			Sticker theSticker = new Sticker(setID, stickerData);
			String stickerIDinSet = Sticker.GetStickerIDinSet(theSticker.GetID());
			FileSystem.SaveSticker(activity, theSticker, setID, stickerIDinSet);

		}

		return 0;
	}

}
