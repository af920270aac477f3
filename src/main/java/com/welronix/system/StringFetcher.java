package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.WeakHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class StringFetcher
{

	private static final String defaultLanguage = "en";

	private static LayoutDictionary filemap;

	private static String language;
	private static WeakHashtable allStringFetchers;

	private String stringFile;
	private boolean usingDefaultLanguage;

	private Hashtable strings;

	/**
	 * Returns a StringFetcher from the cache, or creates a new one if this is
	 * the first time we've retrieved strings from this file.
	 * 
	 * @param theStringFile
	 *            the string file to get
	 */
	public static StringFetcher getStringFetcher(String theStringFile)
	{
		StringFetcher strFetcher = (StringFetcher) allStringFetchers.get(theStringFile);
		if(strFetcher == null)
		{
			strFetcher = new StringFetcher(theStringFile);
			allStringFetchers.put(theStringFile, strFetcher);
		}
		return strFetcher;
	}

	static void initStatics()
	{
	    // Order matters. The filemap must be loaded and the cache created before resetLanguage,
	    // because it reloads every cached fetcher. Clearing language makes that first setLanguage
	    // count as a change.
	    StringFetcher.filemap = null;
	    StringFetcher.relayout();
		Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener()
		{
			public void layoutChanged(LayoutDictionary newLayout)
			{
				StringFetcher.relayout();

				StringFetcher.resetLanguage();
            }
		});

	    StringFetcher.language = null;
	    StringFetcher.allStringFetchers = new WeakHashtable();
		StringFetcher.resetLanguage();

	}

	private static void relayout()
	{
		LayoutDictionary strings = Layout.getDefaultResources().getDictionary("strings", false);
		// When no strings dictionary is found, filemap keeps its previous value.
		if(strings == null)
			System.err.println("*** No strings information for this screen size. Strings should be normally be defined globally.");
		else
		{
			StringFetcher.filemap = strings.getDictionary("filemap");
		}
	}

	private StringFetcher(String stringFile)
	{
		this.stringFile = stringFile;
		reload();
	}

	private void reload()
	{
		// Paths are keyed by file, language and extension, so "menu" in "fr" looks up
		// "menu_fr.plist". If that is missing, the "en" file is used instead.
		String path = (String) filemap.get(stringFile + "_" + language + ".plist");
		InputStream stream = ResourceLoader.getInstance().loadResource(path);
		if(stream == null)
		{
			// The default is already in use and still missing, so the strings loaded earlier are
			// kept.
			if(usingDefaultLanguage)
				return;
			path = (String) filemap.get(stringFile + "_" + defaultLanguage + ".plist");
			stream = ResourceLoader.getInstance().loadResource(path);
			usingDefaultLanguage = true;
		} else
		{
			usingDefaultLanguage = language.equals(defaultLanguage);
		}

		try
		{
			PropertyList parser = new PropertyList(stream);
			strings = (Hashtable) parser.getRootObject();

			// Replace all Vectors with arrays
			replaceVectorsWithArrays();
		} catch(IOException ioe)
		{
			strings = new Hashtable();
		}
	}

	private void replaceVectorsWithArrays()
	{
		// Only values under existing keys are replaced, so the set of keys being enumerated does
		// not change.
		for(Enumeration e = this.strings.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
	    	Object value = this.strings.get(key);
	    	if (value instanceof Vector)
	    	{
		    	Vector vector = (Vector) value;
		    	String[] array = new String[vector.size()];
		    	vector.copyInto(array);
		    	this.strings.put(key, array);
	    	}
		}
	}


	/**
	 * Resets the language to the current default language. This attempts to
	 * ensure that the current language that the device prefers is the same one
	 * that is used. This might cause the language to be reset more often than
	 * necessary.
	 */
	public static void resetLanguage()
	{
		String defLanguage = Locale.getDefault().getLanguage().toLowerCase();
		// An empty locale language falls back to "en".
		setLanguage(defLanguage.length() == 0 ? defaultLanguage : defLanguage);
	}

	/**
	 * Sets the current language. This can be any value. Usually the language
	 * files are named by language, using lowercase 2-letter-codes (such as "en"
	 * or "fr"), but any values can work. Giving a language of null results in
	 * no change; this prevents you from being able to unset the language.
	 * 
	 * @param newLanguage
	 *            the new language value
	 */
	public static void setLanguage(String newLanguage)
	{
		// A null or unchanged language triggers no reload.
		if(newLanguage != null && !newLanguage.equals(language))
		{
			language = newLanguage;

			for(Enumeration theEnum = allStringFetchers.elements(); theEnum.hasMoreElements();)
			{
				StringFetcher curEnum = (StringFetcher) theEnum.nextElement();
				curEnum.reload();
			}
		}
	}

	/**
	 * This method returns the string with the given key from this file. If the
	 * language plist doesn't contain the given key, then this method returns
	 * null; there is no recursion to enable fallback languages.
	 * 
	 * @param key
	 *            the key to retrieve
	 */
	public String getString(String key)
	{
		// A key whose plist value was an array holds a String[], so it must be read with
		// getStringArray.
		return (String) strings.get(key);
	}

	/**
	 * This method returns the string array with the given key from this file.
	 * If the language plist doesn't contain the given key, then this method returns
	 * null; there is no recursion to enable fallback languages.
	 * 
	 * @param key
	 *            the key to retrieve
	 */
	public String[] getStringArray(String key)
	{
		return (String[]) strings.get(key);
	}
}
