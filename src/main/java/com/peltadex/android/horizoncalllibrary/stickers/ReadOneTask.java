/*
 * Fetches one sticker by its full shop ID, stores its JSON through Session and its content through
 * FileSystem, then has the messages screen redraw. The ID given to the constructor is split into
 * its set and in-set parts, so it needs at least nine characters: a1b2c300f gives set a1b2c3 and
 * sticker 00f.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadOneTask extends AbstractRESTfulGetTask {
	protected String stickerID;

	protected static final String URL_Sticker_ID = "/stickerid/";
	protected static final String ReadOneDir = "readone";

	protected static final String JSON_ID = "id";
	protected static final String JSON_Date_Created = "datecreated";
	protected static final String JSON_Alt_Text = "alttext";
	protected static final String JSON_Image_Type = "imagetype";
	protected static final String JSON_Image = "image"; // Base64 encoded
	protected static final String JSON_Audio_Type = "audiotype";
	protected static final String JSON_Audio = "audio"; // Base64 encoded

	public ReadOneTask(Activity activity, String stickerID, boolean showProgress) {
		super(activity, showProgress);

		this.stickerID = stickerID;
	}

	protected String CreateURL() {
		StringBuilder URL = new StringBuilder(super.CreateBaseURL());

		URL.append(URL_Sticker_ID + stickerID);
		URL.append("/signature/" + GetSignature(URL.toString() + "/"));
		URL.append("/" + ReadOneDir);
		return URL.toString();
	}

	protected int ParseJSONArray(JSONArray jArray) throws JSONException {
		return -1;
	}

	/**
	 * The local stickerID hides the field and holds the same in-set part as stickerIDinSet, while
	 * the field keeps the full shop ID that both splits read.
	 */
	protected int ParseJSONObject(JSONObject jo) throws JSONException {
		String stickerIDinSet = Sticker.GetStickerIDinSet(stickerID);
		Sticker sticker = new Sticker(Sticker.GetStickerSetID(this.stickerID), jo);
		String stickerID = Sticker.GetStickerIDinSet(this.stickerID);
		String stickerSetID = Sticker.GetStickerSetID(this.stickerID);
		Session.AddOrUpdateSticker(stickerSetID, stickerIDinSet, jo.toString(), null);
		FileSystem.SaveSticker(activity, sticker, stickerSetID, stickerID);
		// UpdateScreen runs on the UI thread, and only after both saves have returned.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				MessagesActivity.UpdateScreen();
			}
		});
		return 0;

	}

}
