package com.telvator.bfglib;

import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

/**
 * String tables read from JSON files, one table per file, named by the file name less ".json".
 * A string is looked up as "table/key".
 */
public class bfgStrings
{
	private static final String TAG = "bfgStrings";
	private static final String kJSONExtension = ".json";

	private static final Hashtable<String,Hashtable<String,String>> z_tables = new Hashtable<String,Hashtable<String,String>>();

	/**
	 * Loads a string table from an asset.
	 */
	public static void loadStringFile(String assetName)
	{
		try
		{
			addTable(assetName, bfgUtils.readText(bfgManager.getBaseContext().getAssets().open(assetName)));
		}
		catch (Exception e)
		{
			Log.d(TAG, "loadStringFile: cannot read " + assetName, e);
		}
	}

	/**
	 * Loads a string table from an entry of a zip. Nothing happens when the zip is null or lacks
	 * the entry.
	 */
	public static void loadStringFile(String name, ZipLoaderVM zip)
	{
		if (zip != null)
		{
			String text = zip.fileAsText(name);
			if (text != null)
			{
				addTable(name, text);
			}
			else
			{
				Log.d(TAG, "loadStringFile: " + name + " not in zip");
			}
		}
	}

	private static void addTable(String fileName, String json)
	{
		Hashtable<String,Object> parsed = bfgSettings.readFromJSON(json, null);
		if (parsed == null)
		{
			Log.d(TAG, "loadStringFile: " + fileName + " is not JSON");
			return;
		}

		Hashtable<String,String> table = new Hashtable<String,String>();
		for (Map.Entry<String,Object> entry : parsed.entrySet())
		{
			table.put(entry.getKey(), entry.getValue().toString());
		}

		String tableName = fileName.endsWith(kJSONExtension) ? fileName.substring(0, fileName.length() - kJSONExtension.length()) : fileName;
		z_tables.put(tableName, table);
		Log.d(TAG, "loaded table " + tableName + " (" + table.size() + " strings)");
	}

	/**
	 * Looks up "table/key"; null when the table or the key is absent.
	 */
	public static String stringFromKey(String path)
	{
		int slash = path.indexOf(bfgConsts.kPathSeparator);
		if (slash < 0)
		{
			return null;
		}
		Hashtable<String,String> table = z_tables.get(path.substring(0, slash));
		return (table != null) ? table.get(path.substring(slash + 1)) : null;
	}

	public static void releaseStringFile(String table)
	{
		z_tables.remove(table);
	}

	public static void destroy()
	{
		z_tables.clear();
	}
}
