package com.welronix.bubblepopper_mcg;

import com.welronix.system.StringFetcher;

/**
 * The game's text, by key, from the string files "fam" (fam_en, fam_es) in the device's language. A key that
 * the file lacks gives the key itself, never null.
 */
public class Strings
{
	private static final String STRING_FILE = "fam";

	// StringFetcher caches its fetchers weakly; this keeps the current one loaded
	private static StringFetcher fetcher;

	public static String getString(String key)
	{
		fetcher = StringFetcher.getStringFetcher(STRING_FILE);
		String value = fetcher.getString(key);
		return value != null ? value : key;
	}

	/**
	 * The help screen's text. It is kept in the same string files as the rest.
	 */
	public static String getInstructionsString(String key)
	{
		return getString(key);
	}
}
