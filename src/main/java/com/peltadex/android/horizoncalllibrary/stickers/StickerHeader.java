/*
 * Holds nothing; its constructor takes a JSON object and keeps none of it.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import org.json.JSONObject;

public class StickerHeader {



	public StickerHeader(JSONObject json) {

	}

}
