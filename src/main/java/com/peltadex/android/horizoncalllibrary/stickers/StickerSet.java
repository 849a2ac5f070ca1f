/*
 * Holds one sticker set's catalog metadata, built from a JSON object, from explicit field values,
 * or from just an id plus a list of stickers. The JSON and field constructors both keep a JSON
 * string of the set for GetJSON, while the id-and-list constructor leaves it null. Parsing
 * normalises graphic ids by stripping the set id and lowercasing. The path helpers pass a set id
 * and either a graphic id or TabBackground to FileSystem.GetStickerDir. Stickers are added one at
 * a time through AddSticker, separately from the count read from JSON.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSet 
{
	
	protected String id;
	protected String name;
	protected String description;
	protected String titleGraphicID;
	protected String tabGraphicID;
	protected String default1;
	protected int rank;
	protected String dateCreated;
	protected String dateUpdated;
	protected String termsAndConditions;
	protected double previousPrice;
	protected String category;
	protected double price;		
	/**
	 * Length of the JSON "stickers" array; only the JSON constructor sets it and AddSticker does
	 * not update it, so it can differ from the size of stickers.
	 */
	protected int count;
	/**
	 * Returned by GetJSON; null after the id-and-list constructor or when CreateJSON throws.
	 */
	protected String json;
	protected boolean owned = false;
	
	/**
	 * Null until AddSticker or the list constructor supplies a list; the JSON constructor never
	 * fills it.
	 */
	protected ArrayList<Sticker> stickers;
	
	/**
	 * Tab graphic id used when the JSON has none, and the name the tab-background path and
	 * file-name helpers append.
	 */
	public static final String TabBackground = "fff";
	
	protected static final String JSON_SET_ID = "setid";
	protected static final String JSON_SET_NAME = "setname";
	protected static final String JSON_DESCRIPTION = "description";
	protected static final String JSON_TITLE_GRAHPIC_ID = "titlegraphicid";
	protected static final String JSON_TAB_GRAHPIC_ID = "tabgraphicid";
	protected static final String JSON_DEFAULT1 = "default1";
	protected static final String JSON_RANK = "rank";
	protected static final String JSON_DATE_CREATED = "datecreated";
	protected static final String JSON_DATE_UPDATED = "dateupdated";
	protected static final String JSON_TERMS_AND_CONDITIONS = "tandc";
	protected static final String JSON_PREVIOUS_PRICE = "previousprice";
	protected static final String JSON_CATEGORY = "category";
	protected static final String JSON_PRICE = "price";
	protected static final String JSON_OWNED = "owned";
	
	protected static final String JSON_STICKERS = "stickers";
	
	public StickerSet(String id, String name, String description, 
			String titleGraphicID, String tabGraphicID, int rank, 
			String dateCreated, String dateUpdated, 
			String termsAndConditions, double previousPrice, 
			String category, double price, boolean owned)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.titleGraphicID = titleGraphicID;
		this.tabGraphicID = tabGraphicID;
		this.rank = rank;
		this.dateCreated = dateCreated;
		this.dateUpdated = dateUpdated;
		this.termsAndConditions = termsAndConditions;
		this.previousPrice = previousPrice;
		this.category = category;
		this.price = price;
		this.owned = owned;
		
		// The JSON is built from the fields just assigned, so it has no stickers array; a failure
		// is only logged and leaves json null.
		try
		{
			this.json = CreateJSON();			
		} catch (JSONException e)
		{
			Session.logMessage("StickerSet", "Error generating JSON", e);;
		}
		
		
	}
	/**
	 * Only id and stickers are set: the list is stored as given, json stays null and every other
	 * field keeps its default.
	 */
	public StickerSet(String id, ArrayList<Sticker> stickers)
	{
		this.id = id;
		this.stickers = stickers;
	}
	
	public StickerSet(JSONObject jsonObject) throws JSONException
	{
		// Keeps the caller's JSON text as given, including any stickers array, instead of
		// regenerating it through CreateJSON.
		this.json = jsonObject.toString();
		
		this.id = jsonObject.getString(JSON_SET_ID);
		this.name = jsonObject.getString(JSON_SET_NAME);
		this.description = jsonObject.getString(JSON_DESCRIPTION);
		// Every occurrence of the set id is removed before lowercasing, and the match is case
		// sensitive: with setid "Ab", "AbTitle" becomes "title" but "abTitle" becomes "abtitle".
		String tempGraphicID = jsonObject.getString(JSON_TITLE_GRAHPIC_ID);
		if(tempGraphicID.contains(id))
		{
			tempGraphicID = tempGraphicID.replace(id, "");
		}
		this.titleGraphicID = tempGraphicID.toLowerCase();
		
		// A missing tab graphic id falls back to TabBackground.
		if(jsonObject.has(JSON_TAB_GRAHPIC_ID))
		{   
			String tabGraphicID = jsonObject.getString(JSON_TAB_GRAHPIC_ID);
			
			if(tabGraphicID != null)
			{
				if(tabGraphicID.contains(id))
				{
					tabGraphicID = tabGraphicID.replace(id, "");
				}
				this.tabGraphicID = tabGraphicID.toLowerCase();
			}
		}
		else
		{
			this.tabGraphicID = TabBackground;
		}
		// Unlike the checked keys, these are required: a missing key makes the getter throw
		// JSONException out of the constructor.
		this.rank = jsonObject.getInt(JSON_RANK);
		this.dateCreated = jsonObject.getString(JSON_DATE_CREATED);
		this.dateUpdated = jsonObject.getString(JSON_DATE_UPDATED);
		this.termsAndConditions = jsonObject.getString(JSON_TERMS_AND_CONDITIONS);
		this.previousPrice = jsonObject.getDouble(JSON_PREVIOUS_PRICE);
		this.category = jsonObject.getString(JSON_CATEGORY);
		this.price = jsonObject.getDouble(JSON_PRICE);
		// Optional; owned stays false when the key is absent.
		if(jsonObject.has(JSON_OWNED))
		{
			this.owned = jsonObject.getBoolean(JSON_OWNED);
		}
		
		// Only the array's length is kept; the stickers themselves are not parsed here.
		if(jsonObject.has(JSON_STICKERS)) 
		{
			JSONArray stickers;
			stickers = jsonObject.getJSONArray(JSON_STICKERS);
			this.count = stickers.length();
		}
	
		
	}
	/**
	 * Writes the metadata under the same keys the JSON constructor reads; stickers and count are
	 * not written.
	 */
	protected String CreateJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JSON_SET_ID, this.id);
		jsonObject.put(JSON_SET_NAME, this.name);
		jsonObject.put(JSON_DESCRIPTION, this.description);
		jsonObject.put(JSON_TITLE_GRAHPIC_ID, this.titleGraphicID);
		jsonObject.put(JSON_TAB_GRAHPIC_ID, this.tabGraphicID);
		jsonObject.put(JSON_RANK, this.rank);
		jsonObject.put(JSON_DATE_CREATED, this.dateCreated);
		jsonObject.put(JSON_DATE_UPDATED, this.dateUpdated);
		jsonObject.put(JSON_TERMS_AND_CONDITIONS, this.termsAndConditions);
		jsonObject.put(JSON_PREVIOUS_PRICE, this.previousPrice);
		jsonObject.put(JSON_CATEGORY, this.category);
		jsonObject.put(JSON_PRICE, this.price);
		jsonObject.put(JSON_OWNED, this.owned);
		return jsonObject.toString();
	}

	/**
	 * Path of the tab background under TabBackground's name for any set, without needing an
	 * instance.
	 */
	public static String GetDefaultTabImageFilePathFromID(String setID)
	{
		String stickerPath = FileSystem.GetStickerDir(setID, StickerSet.TabBackground);
		return stickerPath;
		
	}
	
	/**
	 * Pairs the given set id with this instance's tab graphic id, which need not belong to that
	 * set.
	 */
	public String GetTabImageFilePathFromID(String setID)
	{
		String stickerPath = FileSystem.GetStickerDir(setID, this.GetTabGraphicID());
		return stickerPath;
		
	}
	
	public String GetTabBackgroundFilePath()
	{
		return GetTabImageFilePathFromID(id);
	}
	
	/**
	 * Plain concatenation: setID "abc" gives "abcfff".
	 */
	public static String GetTabBackgroundFileNameFromID(String setID)
	{
		return setID + StickerSet.TabBackground;
		
	}
	
	public String GetTabBackgroundFileName()
	{
		return GetTabBackgroundFileNameFromID(this.id);
	}
	
	
	
	/**
	 * Creates the list on first use, since the JSON and field constructors leave it null.
	 */
	public void AddSticker(Sticker sticker)
	{
		if(this.stickers == null)
		{
			this.stickers = new ArrayList<Sticker>();
		}
		this.stickers.add(sticker);
	}
	
	public String GetID()
	{
		return id;
	}
	
	public String GetName()
	{
		return name;
	}
	public String GetDescription()
	{
		return description;
	}
	public String GetTitleGraphicID()
	{
		return titleGraphicID;
	}
	public String GetTabGraphicID()
	{
		return tabGraphicID;
	}
	public int GetRank()
	{
		return rank;
	}
	public String GetDateCreated()
	{
		return dateCreated;
	}
	public String GetDateUpdated()
	{
		return dateUpdated;
	}
	public String GetTermsAndConditions()
	{
		return termsAndConditions;
	}
	public double GetPreviousPrice()
	{
		return previousPrice;
	}
	public String GetCategory()
	{
		return category;
	}
	public double GetPrice()
	{
		return price;
	}
	
	public int GetCount()
	{
		return count;
	}
	
	public boolean IsOwned()
	{
		return owned;
	}
	
	
	
	public ArrayList<Sticker> GetStickers()
	{
		return stickers;
	}
	
	/**
	 * Returns null when no list exists; an index outside the list still throws
	 * IndexOutOfBoundsException.
	 */
	public Sticker GetSticker(int index)
	{
		
		if(stickers != null)
		{
			return stickers.get(index);
		}
			return null;
	}
	public String GetJSON()
	{
		return this.json;
	}
}
