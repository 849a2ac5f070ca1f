/*
 * Models one sticker: its IDs, alt text, image and optional audio, decoded from or encoded into a
 * JSON object. A full shop ID packs a six-character set ID followed by a three-character in-set
 * ID. The static splitters pull those parts out, and the rest of the class uses them for file
 * paths and database keys. Instances come from a shop ID alone, from server JSON, or from separate
 * parts, and WriteStickerToDb saves the held JSON through Session.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.util.Base64;
import android.database.sqlite.SQLiteDatabase;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker {

	// Sticker JSON object which contains:
	public static final String JSON_IMAGE_TYPE = "imagetype";
	public static final String JSON_ID = "id";
	public static final String JSON_TEXT = "alttext";
	public static final String JSON_AUDIO_TYPE = "audiotype";
	public static final String JSON_AUDIO = "audio"; // Base64 encoded
	public static final String JSON_IMAGE = "image"; // Base64 encoded

	public static final String IMAGE_TYPE_PNG = "png";
	public static final String IMAGE_TYPE_JPG = "jpg";
	public static final String IMAGE_TYPE_JPEG = "jpeg";

	public static final String BANNER_ID = "000";

	public static final String THUMBNAIL_PREVIEW_ID = "fff";
	public static final String TAB_PREVIEW_ID = "fff";

	protected String id;
	protected String stickerSetID;
	protected String stickerIDinSet;
	protected String text;
	protected String imageType;
	protected byte[] audioBytes;
	protected byte[] imageBytes;
	protected String imageFilePath;
	protected String audioType;
	protected String audioFilePath;

	protected JSONObject json;

	/**
	 * Derives only the IDs; json, text, type and file paths stay null, and stickerShopID needs at
	 * least nine characters.
	 */
	public Sticker(String stickerShopID) {
		
		id = stickerShopID;
		stickerIDinSet = GetStickerIDinSet(stickerShopID);
		stickerSetID = GetStickerSetID(stickerShopID);
	}

	/*--------------------------- Constructors ---------------------------*/
	public Sticker(String stickerSetID, String json) throws JSONException {
		this.stickerSetID = stickerSetID.toLowerCase();
		this.json = new JSONObject(json);
		ParseJSON(this.json);
	}

	public Sticker(String strickerSetID, JSONObject stickerJSON) throws JSONException {
		stickerSetID = strickerSetID.toLowerCase();
		json = stickerJSON;
		ParseJSON(stickerJSON);
	}

	/**
	 * id is the lowercased set ID followed by stickerID as given, so A1B2C3 and 00f give
	 * a1b2c300f. The image path takes characters 6 to 8 of it, so a stickerID shorter than three
	 * characters makes that substring throw.
	 */
	public Sticker(String stickerSetID, String stickerID, String imageType, String text) throws JSONException {
		this.stickerSetID = stickerSetID.toLowerCase();
		stickerIDinSet = stickerID;
		id = this.stickerSetID + stickerIDinSet;
		this.imageType = imageType;
		imageFilePath = FileSystem.GetStickerSetDir(this.stickerSetID) + GetStickerIDinSet(id);
		this.text = text;
		CreateJSON(id, imageType, text);
	}

	// TODO: Include audio support
	protected void CreateJSON(String id, String imageType, String text) throws JSONException {
		json = new JSONObject();
		json.put(JSON_ID, id.toLowerCase());
		json.put(JSON_TEXT, text);
		json.put(JSON_IMAGE_TYPE, imageType);
	}

	/**
	 * id, imagetype and, when audiotype is present, audio are required, and a missing one throws
	 * JSONException; text falls back to the default sticker string.
	 */
	protected void ParseJSON(JSONObject sticker) throws JSONException {
		id = sticker.getString(JSON_ID);

		if (sticker.has(JSON_TEXT)) {
			text = sticker.getString(JSON_TEXT);
		} else {
			text = AppStrings.Text_Default_Sticker;
		}

		imageType = sticker.getString(JSON_IMAGE_TYPE);

		// Full shop IDs carry the set ID; short IDs are relative to this sticker's set
		if(id.length() > 3){
			imageFilePath = FileSystem.GetStickerSetDir(GetStickerSetID(id)) + GetStickerIDinSet(id);
		}else{
			imageFilePath = FileSystem.GetStickerSetDir(stickerSetID) + id;
		}

		// Without an image key imageBytes stays null, which GetImageByteCount reports as 0.
		if(sticker.has(JSON_IMAGE)){
			String imageBytesString = sticker.getString(JSON_IMAGE);		
			imageBytes = Base64.decode(imageBytesString, Base64.DEFAULT);		
		}

		if (sticker.has(JSON_AUDIO_TYPE)) {
			audioType = sticker.getString(JSON_AUDIO_TYPE);
			String audioString = sticker.getString(JSON_AUDIO);
			audioBytes = Base64.decode(audioString, Base64.DEFAULT);
		}
	}

	/*--------------------------- Public Functions ---------------------------*/
	public byte[] GetSendBytes(){
		
		// Sends id as stored, not lowercased as GetID returns it, encoded with the platform
		// default charset.
		byte[] bytesToSend = id.toString().getBytes();		
		return bytesToSend;
	}

	public void SetImageFilePath(String filePath) {
		imageFilePath = filePath;
	}

	public String GetID() {
		return id.toLowerCase();
	}

	public String GetText() {
		return text;
	}

	public String GetImageType() {
		return imageType;
	}

	public String GetImageFilePath() {
		return imageFilePath;
	}

	public byte[] GetImageBytes() {
		return imageBytes;
	}

	public int GetImageByteCount() {
		return imageBytes == null ? 0 : imageBytes.length;
	}

	/**
	 * Stores the JSON under the in-set ID: an id of three characters or fewer is used as-is, and a
	 * longer one is cut to characters 6 to 8. It returns false for empty JSON, otherwise whatever
	 * Session returns.
	 */
	public boolean WriteStickerToDb(SQLiteDatabase db) {

		String sJSON = json.toString();

		if (Strings.isNullOrEmpty(sJSON)) {
			return false;
		} else {
			String stickerIDinSet = id;
			
			if(id.length() > 3){
				stickerIDinSet = Sticker.GetStickerIDinSet(id);
			}
			
			return Session.AddOrUpdateSticker(stickerSetID, stickerIDinSet, json.toString(), db);
		}

	}

	/*--------------------------- Static Functions ---------------------------*/

	public static String GetStickerIDinSet(String stickerShopID) {

		// Takes characters 6 to 8 of the shop ID; an ID shorter than nine characters throws
		// StringIndexOutOfBoundsException.
		String id = stickerShopID.substring(6, 9);
		return id.toLowerCase();
	}

	public static String GetStickerSetID(String stickerShopID) {

		// Takes the first six characters, so a1b2c300f gives a1b2c3.
		String id = stickerShopID.substring(0, 6);
		return id.toLowerCase();
	}

	/**
	 * Joins the last two path segments, so /stickers/a1b2c3/00f gives a1b2c300f; null or empty
	 * input returns an empty string.
	 */
	public static String GetIDFromFilePath(String filePath) throws Exception {
		String result = "";
		if (!Strings.isNullOrEmpty(filePath)) {
			int lasttoLast = 0;
			String[] path = filePath.split("/");
			lasttoLast = path.length - 1;

			result = path[lasttoLast - 1] + path[lasttoLast];
		}
		return result;

	}
}
