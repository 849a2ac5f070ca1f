package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Naming of files that travel in data message segments.
 */
public class RawDataMessageSegment
{
	/**
	 * Gives "dd-MM-yyyy HH-mm-ss_<own ext><extension>", e.g. "17-12-2026 14-05-09_447700900001.jpeg".
	 */
	public static String GenerateImageFilename(String extension)
	{
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
		return format.format(new Date()) + "_" + Preferences.getLong(Preference.UserExt) + extension;
	}
}
