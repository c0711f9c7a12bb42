package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Key/value settings. Two tables: the bundled defaults (asset bfg_default_settings.json) and the
 * stored values (kept in the preferences under "bfgSettings"). A stored value wins over a default.
 * Hashtables, since server answers set values from background threads.
 */
public class bfgSettings
{
	private static final String TAG = "bfgSettings";
	private static final String kPrefsKey = "bfgSettings";

	private static final Hashtable<String,Object> z_defaults = new Hashtable<String,Object>();
	private static final Hashtable<String,Object> z_values = new Hashtable<String,Object>();

	/**
	 * Loads the stored values written by an earlier write().
	 */
	public static void initialize()
	{
		Context context = bfgManager.getBaseContext();
		if (context != null)
		{
			Hashtable<String,Object> stored = bfgUtils.readFromPrefs(context, kPrefsKey, null);
			if (stored != null)
			{
				z_values.putAll(stored);
			}
		}
		Log.d(TAG, "initialize: " + z_values.size() + " stored values");
	}

	public static void destroy()
	{
		z_values.clear();
		z_defaults.clear();
	}

	/**
	 * Reads the bundled defaults from an asset. Unreadable or non-JSON assets are logged.
	 */
	public static void loadDefaultFile(String assetName)
	{
		try
		{
			Hashtable<String,Object> defaults = readFromJSON(bfgUtils.readText(bfgManager.getBaseContext().getAssets().open(assetName)), null);
			if (defaults != null)
			{
				z_defaults.putAll(defaults);
			}
			else
			{
				Log.d(TAG, "loadDefaultFile: " + assetName + " is not JSON");
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "loadDefaultFile: cannot read " + assetName, e);
		}
	}

	/**
	 * The stored value, else the default, else null.
	 */
	public static Object get(String key)
	{
		Object value = z_values.get(key);
		return (value != null) ? value : z_defaults.get(key);
	}

	/**
	 * Stores a value (kept in memory until write()). A null value removes the stored one, so the
	 * default shows again.
	 */
	public static void set(String key, Object value)
	{
		if (value == null)
		{
			z_values.remove(key);
		}
		else
		{
			z_values.put(key, value);
		}
	}

	/**
	 * Persists the stored values; they win over the defaults on the next start.
	 */
	public static void write()
	{
		Context context = bfgManager.getBaseContext();
		if (context != null)
		{
			Hashtable<String,Object> copy;
			// Hashtable locks on itself; the copy keeps a background set() from breaking the
			// iteration while the values are written out.
			synchronized (z_values)
			{
				copy = new Hashtable<String,Object>(z_values);
			}
			bfgUtils.writeToPrefs(context, kPrefsKey, copy);
		}
	}

	public static String getString(String key, String def)
	{
		Object value = get(key);
		return (value != null) ? value.toString() : def;
	}

	public static int getInteger(String key, int def)
	{
		Number number = toNumber(get(key));
		return (number != null) ? number.intValue() : def;
	}

	public static long getLong(String key, long def)
	{
		Number number = toNumber(get(key));
		return (number != null) ? number.longValue() : def;
	}

	public static boolean getBoolean(String key, boolean def)
	{
		Object value = get(key);
		if (value instanceof Boolean)
		{
			return (Boolean)value;
		}
		if (value instanceof Number)
		{
			return ((Number)value).doubleValue() != 0;
		}
		if (value != null)
		{
			return bfgUtils.stringToBoolean(value.toString(), def);
		}
		return def;
	}

	/**
	 * Number as is, Boolean as 1/0, a String parsed as a number or as a boolean word; anything
	 * else gives null.
	 */
	static Number toNumber(Object value)
	{
		if (value instanceof Number)
		{
			return (Number)value;
		}
		if (value instanceof Boolean)
		{
			return ((Boolean)value) ? 1 : 0;
		}
		if (value instanceof String)
		{
			String text = ((String)value).trim();
			try
			{
				return Long.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				// not a whole number: try a decimal one
			}
			try
			{
				return Double.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				// not a number: try the words for true and false
			}
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))
			{
				return 1;
			}
			if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no"))
			{
				return 0;
			}
		}
		return null;
	}

	/**
	 * Parses JSON text: objects become Hashtable<String,Object>, arrays Vector<Object>, numbers
	 * Integer, Long or Double; JSON nulls are left out. A top-level array is put in a table under
	 * arrayKey (bfgConsts.BFG_ANONYMOUS_ARRAY_KEYNAME when null). Null when the text is not JSON.
	 */
	public static Hashtable<String,Object> readFromJSON(String json, String arrayKey)
	{
		if (json == null)
		{
			return null;
		}

		try
		{
			Object parsed = fromJSON(new JSONTokener(json).nextValue());
			if (parsed instanceof Hashtable)
			{
				@SuppressWarnings("unchecked")
				Hashtable<String,Object> table = (Hashtable<String,Object>)parsed;
				return table;
			}
			if (parsed instanceof Vector)
			{
				Hashtable<String,Object> table = new Hashtable<String,Object>();
				table.put((arrayKey != null) ? arrayKey : bfgConsts.BFG_ANONYMOUS_ARRAY_KEYNAME, parsed);
				return table;
			}
		}
		catch (JSONException e)
		{
			Log.d(TAG, "readFromJSON: not JSON: " + e.getMessage());
		}
		return null;
	}

	private static Object fromJSON(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject)value;
			Hashtable<String,Object> table = new Hashtable<String,Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				Object item = fromJSON(object.get(key));
				if (item != null)
				{
					table.put(key, item);
				}
			}
			return table;
		}
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray)value;
			Vector<Object> vector = new Vector<Object>();
			for (int i = 0; i < array.length(); ++i)
			{
				Object item = fromJSON(array.get(i));
				if (item != null)
				{
					vector.add(item);
				}
			}
			return vector;
		}
		if (value == JSONObject.NULL)
		{
			return null;
		}
		if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Long))
		{
			return ((Number)value).doubleValue();
		}
		// String or Boolean
		return value;
	}

	/**
	 * The inverse of readFromJSON: tables become objects, vectors and lists arrays. Null when the
	 * value cannot be written.
	 */
	public static String writeToJSON(Object value)
	{
		try
		{
			return toJSON(value).toString();
		}
		catch (JSONException e)
		{
			Log.d(TAG, "writeToJSON: " + e.getMessage());
			return null;
		}
	}

	private static Object toJSON(Object value) throws JSONException
	{
		if (value instanceof Map)
		{
			JSONObject object = new JSONObject();
			for (Map.Entry<?,?> entry : ((Map<?,?>)value).entrySet())
			{
				object.put(entry.getKey().toString(), toJSON(entry.getValue()));
			}
			return object;
		}
		if (value instanceof List)
		{
			JSONArray array = new JSONArray();
			for (Object item : (List<?>)value)
			{
				array.put(toJSON(item));
			}
			return array;
		}
		return (value != null) ? value : JSONObject.NULL;
	}
}
