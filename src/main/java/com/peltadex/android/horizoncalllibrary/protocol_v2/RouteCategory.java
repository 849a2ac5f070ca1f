/*
 * Maps numeric route-category flag values to enum constants and decodes bit fields into sets of
 * categories. Helpers built on the decoder test for group owner or admin rights, and the string
 * overloads parse a decimal number first.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.annotation.SuppressLint;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RouteCategory {
	Calls(1),
	Texts(2),
	Pictures(4),
	Video(8),
	VoiceMails(16),
	Binary(32),
	Gps(64),
	GroupAdmin(128),
	GroupOwner(256),
	None(0),
	Unknown(-1);
	
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, RouteCategory> intToTypeMap = new HashMap<Integer, RouteCategory>();
	static {
	    // Keyed by each constant's value, so -1 finds Unknown and 0 finds None.
	    for (RouteCategory type : RouteCategory.values()) {
	        intToTypeMap.put(type.getRouteCategoryBit(), type);
	    }
	}

	/**
	 * A value with no matching constant, such as 3 or 512, yields Unknown.
	 */
	public static RouteCategory valueOf(int i) {
	    RouteCategory type = intToTypeMap.get(Integer.valueOf(i));
	    if (type == null) 
	        type = RouteCategory.Unknown;
	    return type;
	}

	public static EnumSet<RouteCategory> decode(String bitField) {
		return decode(Integer.valueOf(bitField));
		
	}
	public static EnumSet<RouteCategory> decode(int bitField) {
		EnumSet<RouteCategory> result;
		try {
			RouteCategory[] values = RouteCategory.values();
			result = EnumSet.noneOf(RouteCategory.class);

			// Each set bit maps to the category at that ordinal
			while (bitField != 0) {
				// Uses the bit index as an ordinal: the declared order places the category for bit
				// n at ordinal n for bits 0 to 8. For 384 this adds values[7], GroupAdmin, and
				// then values[8], GroupOwner.
				result.add(values[Integer.numberOfTrailingZeros(bitField)]);
				// Clears the lowest set bit: 384 & 383 = 256, then 256 & 255 = 0 ends the loop.
				bitField &= bitField - 1;
			}
		}
		catch(NumberFormatException e) {
			result = EnumSet.of(RouteCategory.Unknown);
		}
		return result;
	}
	
	private static final EnumSet<RouteCategory> priviliged = EnumSet.of(RouteCategory.GroupOwner, RouteCategory.GroupAdmin);
	
	public static boolean isPriviliged(String bitField) {
		return isPriviliged(Integer.valueOf(bitField));
		
	}
	
	public static boolean isPriviliged(int bitField) {
		EnumSet<RouteCategory> decoded = RouteCategory.decode(bitField);
		// removeAll returns true only when it removed something, that is when GroupAdmin or
		// GroupOwner was decoded.
		return decoded.removeAll(priviliged);
	}
	
	public static boolean isOwner(String bitField) {
		return isOwner(Integer.valueOf(bitField));
		
	}
	
	public static boolean isOwner(int bitField) {
		EnumSet<RouteCategory> decoded = RouteCategory.decode(bitField);
		return decoded.contains(RouteCategory.GroupOwner);
	}
	
	private int routeCategoryBit;
	private RouteCategory(int v)
	{
		routeCategoryBit = v;
	}
	public int getRouteCategoryBit()
	{
		return routeCategoryBit;
	}
}
