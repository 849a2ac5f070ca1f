/*
 * Requests the preview of one sticker set through a signed GET URL. The sticker id and the Base64
 * image string from the JSON reply are kept in fields.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.asynctask.AbstractRESTfulGetTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewStickerTask extends AbstractRESTfulGetTask {
	protected String stickerSetID;
	
	protected String stickerID;
	protected String binaryImage;
	
	protected static final String URL_Sticker_Set_ID = "/stickerSetid/";
	protected static final String PreviewDir = "preview";
	
	public PreviewStickerTask(Activity activity,String stickerSetID,boolean showProgress) {
		super(activity,showProgress);
		
		this.stickerSetID = stickerSetID;
		
	}
	
	/**
	 * Appends /stickerSetid/ and the set ID to the base URL, then signs that prefix plus a
	 * trailing slash. The signature and /preview go after it, so for set a1b2c3 the URL ends
	 * /stickerSetid/a1b2c3/signature/<sig>/preview.
	 */
	protected String CreateURL() {
		StringBuilder URL = new StringBuilder(super.CreateBaseURL());
		
		URL.append(URL_Sticker_Set_ID+stickerSetID);
		URL.append("/signature/"+GetSignature(URL.toString()+"/"));
		URL.append("/"+PreviewDir);
		return URL.toString();
	}
	
	protected int ParseJSONArray(JSONArray jArray) throws JSONException {
		return -1;
	}

	/**
	 * Both keys are required; a missing one throws JSONException before 0 is returned.
	 */
	protected int ParseJSONObject(JSONObject jo) throws JSONException {
		stickerID = jo.getString(Sticker.JSON_ID);
		binaryImage = jo.getString(Sticker.JSON_IMAGE);
		return 0;
		
	}

}
