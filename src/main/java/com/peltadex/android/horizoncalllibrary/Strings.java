/*
 * Static helpers that test whether a string is null, empty or blank.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * Null-safe tests of strings.
 */
public final class Strings
{
	private Strings()
	{
	}

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static boolean isNotNullAndNotEmpty(String value)
	{
		return !isNullOrEmpty(value);
	}

	public static boolean isNullOrWhitespace(String value)
	{
		// Null is tested first, so trim never runs on null. trim strips every character up to and
		// including space from both ends, so a value made only of spaces, tabs or newlines counts
		// as whitespace.
		return value == null || value.trim().length() == 0;
	}

	public static boolean isNotNullAndNotWhitespace(String value)
	{
		return !isNullOrWhitespace(value);
	}
}
