/*
 * Fetches the sticker-set headers that match a filter. Each reply object must carry a banners
 * array and a stickersets array. Every stickersets entry becomes a StickerSet that is saved
 * through Session and appended to stickerSetArray, while the banners array is only kept in a
 * field. CreateURL signs the base URL, /filter/ and the filter before appending /headers.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerHeadersTask extends AbstractRESTfulGetTask {
	protected ArrayList<StickerSet> stickerSetArray = new ArrayList<StickerSet>();
	protected JSONArray stickerSets;
	protected JSONArray banners;

	protected String headerFilter;

	protected static final String URL_Sticker_Set_ID = "/stickerSetid/";
	protected static final String FilterDir = "filter";
	protected static final String HeadersDir = "headers";

	protected static final String JSON_Banner = "banner";
	protected static final String JSON_Banners = "banners";
	protected static final String JSON_Sticker_Sets = "stickersets";
	protected static final String JSON_Graphic_ID = "graphicid";

	protected static final String JSON_Set_ID = "setid";
	protected static final String JSON_Date_Created = "datecreated";
	protected static final String JSON_Alt_Text = "alttext";
	protected static final String JSON_Audio = "audio";

	public StickerHeadersTask(Activity activity, String filter, boolean showProgress) {
		super(activity, showProgress);
		responseUsesArray = false;
		headerFilter = filter;
	}

	protected String CreateURL() {
		String URLA = "";

		URLA = super.CreateBaseURL();

		StringBuilder URL = new StringBuilder(URLA);

		URL.append("/" + FilterDir + "/");
		URL.append(headerFilter);
		URL.append("/signature/" + GetSignature(URL.toString() + "/"));
		URL.append("/" + HeadersDir);
		return URL.toString();
	}

	/**
	 * Passes each element to ParseJSONObject, so every element needs both arrays. banners and
	 * stickerSets end up holding the last element's arrays, while stickerSetArray collects the
	 * sets from all of them.
	 */
	protected int ParseJSONArray(JSONArray jArray) throws JSONException {
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject jo = jArray.getJSONObject(i);
			ParseJSONObject(jo);
		}
		return 0;
	}

	protected int ParseJSONObject(JSONObject jo) throws JSONException {
		banners = jo.getJSONArray(JSON_Banners);
		stickerSets = jo.getJSONArray(JSON_Sticker_Sets);
		StickerSet ss;
		for (int i = 0; i < stickerSets.length(); i++) {
			ss = new StickerSet(stickerSets.getJSONObject(i));
			Session.AddOrUpdateStickerSet(ss.GetID(), ss.GetJSON(), null);
			// A set listed twice is appended twice, and Session receives both updates in order.
			stickerSetArray.add(ss);
		}

		return 0;
	}
}
