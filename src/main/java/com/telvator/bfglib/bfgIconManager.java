package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Consumer of the "icon_url" package: the publisher's icons and deals that the server sends as a
 * zip, unzipped into getPackagePath(). The package lists its files in index.json
 * ({"files": ["icons.json", "icon_a.png", ...]}); its JSON files (icons.json, weeklyspecial.json)
 * take the place of the bundled assets of the same name.
 */
public class bfgIconManager implements bfgPackageConsumer
{
	private static final String TAG = "bfgIconManager";

	private static final String kPackageFolder = "bfgicons";
	private static final String kIndexFile = "index.json";
	private static final String kIndexFilesKey = "files";

	private static bfgIconManager z_sharedInstance = null;

	/**
	 * JSON files already read, by name. updated() drops them so a new package is read again.
	 */
	private Hashtable<String, Hashtable<String,Object>> mLoadedFiles = new Hashtable<String, Hashtable<String,Object>>();

	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgIconManager();
		}
		// The package manager's handler binds to the thread that first asks for it; this runs on
		// the main thread, before server answers (on connection threads) add packages.
		bfgPackageManager.sharedInstance();
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	/**
	 * Null before initialize and after destroy.
	 */
	public static bfgIconManager sharedInstance()
	{
		return z_sharedInstance;
	}

	@Override
	public String getPackagePath()
	{
		Context context = bfgManager.getBaseContext();
		return context.getFilesDir() + "/" + kPackageFolder;
	}

	/**
	 * The files the unzipped package should hold: the index's list and the index itself. Null
	 * when there is no readable index, so nothing is cleaned up.
	 */
	@Override
	public Vector getActiveFiles()
	{
		Vector<Object> activeFiles = null;
		try
		{
			Hashtable<String,Object> index = bfgSettings.readFromJSON(bfgUtils.readText(new FileInputStream(getPackagePath() + "/" + kIndexFile)), null);
			Vector<?> files = (Vector<?>)index.get(kIndexFilesKey);
			activeFiles = new Vector<Object>(files);
			activeFiles.add(kIndexFile);
		}
		catch (Exception e)
		{
			Log.d(TAG, "No package index: " + e);
		}
		Log.d(TAG, "getActiveFiles = " + activeFiles);
		return activeFiles;
	}

	@Override
	public void updated()
	{
		Log.d(TAG, "Icon package updated in " + getPackagePath());
		mLoadedFiles.clear();
	}

	/**
	 * The named JSON file of the package; on any failure to read or parse it, the bundled asset
	 * of that name. Null when neither can be read.
	 */
	public Hashtable<String,Object> loadJSONUseDefaultOnException(String name)
	{
		Hashtable<String,Object> json = mLoadedFiles.get(name);
		if (json != null)
		{
			return json;
		}

		String path = getPackagePath() + "/" + name;
		try
		{
			json = bfgSettings.readFromJSON(bfgUtils.readText(new FileInputStream(path)), null);
		}
		catch (Exception e)
		{
			Log.d(TAG, "Cannot read " + path + ": " + e);
		}

		if (json == null)
		{
			try
			{
				json = bfgSettings.readFromJSON(bfgUtils.readText(bfgManager.getBaseContext().getAssets().open(bfgUtils.fullPathFromBundle(name))), null);
				Log.d(TAG, "Using the bundled " + name);
			}
			catch (Exception e)
			{
				Log.d(TAG, "Cannot read the bundled " + name + ": " + e);
			}
		}

		if (json != null)
		{
			mLoadedFiles.put(name, json);
		}
		return json;
	}

	/**
	 * The named image of the package; else the entry of that name in the publisher's zip. Null
	 * when neither has it.
	 */
	public Bitmap loadImageUseDefault(String name, ZipLoaderVM resourcesZipFile)
	{
		Bitmap image = bfgUtils.loadImageFromPath(getPackagePath() + "/" + name);
		return (image != null) ? image : bfgUtils.loadImageFromZipFile(resourcesZipFile, name);
	}
}
