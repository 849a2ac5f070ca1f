/*
 * Reads a set banner from JSON, keeping its set id and its banner graphic id with every occurrence
 * of the set id removed and the rest lowercased.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerSetBanner {
	
	protected String setID;
	protected String graphicID;
	
	public static final String JSON_SET_ID = "setid";
	public static final String JSON_GRAPHIC_ID = "bannergraphicid";


	public StickerSetBanner(JSONObject json) throws JSONException {
		this.setID = json.getString(JSON_SET_ID);
		String tempGraphicID = json.getString(JSON_GRAPHIC_ID);
		if(tempGraphicID.contains(setID))
		{
			tempGraphicID = tempGraphicID.replace(setID, "");
		}
		this.graphicID = tempGraphicID.toLowerCase();
		
	}
	
	public String GetSetID()
	{
		return setID;
	}
	
	public String GetGraphicID()
	{
		return graphicID;
	}
	

}
