/*
 * Increments hexadecimal sticker numbers and returns the result as lowercase hex.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

public class StickerNumbering {
	
	protected static int HexBase = 16;
	
	public static String GetNextSetID(String retrieveStickerPackNumber) {
		
		int hexBase = HexBase;
		
		int iStickerPackNumber = Integer.parseInt(retrieveStickerPackNumber, hexBase);
	
		// No padding here: 0a gives b.
		String sStickerPackNumber = Integer.toHexString(iStickerPackNumber+1);	
		return sStickerPackNumber;
	}
	
	public static String GetNextStickerID(String retrieveStickerNumber) {
		
		int hexBase = HexBase;
		
		int iStickerPackNumber = Integer.parseInt(retrieveStickerNumber, hexBase);
		
		String sStickerPackNumber = Integer.toHexString(iStickerPackNumber+1);
		// Pads to at least three digits but never truncates: 00f gives 10 and then 010, and fff
		// gives 1000 unchanged.
		sStickerPackNumber = ("000"+sStickerPackNumber).substring(Math.min(3, sStickerPackNumber.length()));
		return sStickerPackNumber;
	}
	
}
