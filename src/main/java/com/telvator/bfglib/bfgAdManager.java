package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the publisher's own ads. The "ad_url" package from the startup settings is unzipped into
 * getPackagePath(); its index ADS_INDEX lists the ads as {"ads": [{"image": "x.png", "url": "..."}]}.
 * Until a package has arrived, the bundled asset of the same name (with its images, also assets)
 * is used.
 */
public class bfgAdManager implements bfgPackageConsumer
{
	private static final String TAG = "bfgAdManager";

	/** Index file name, in the package and as the bundled default asset */
	public static final String ADS_INDEX = "ads.json";
	/** Posted (on the main thread) after a new ad package has been loaded */
	public static final String BFG_NOTIFICATION_ADS_UPDATED = "BFG_NOTIFICATION_ADS_UPDATED";

	private static final String ADS_KEY = "ads";
	private static final String ADS_FOLDER = "bfgads";
	/** Set on the ads read from the package: the full path of the image file */
	private static final String IMAGE_PATH_KEY = "imagePath";

	private static bfgAdManager z_sharedInstance = null;

	/** Replaced as a whole by loadAds, so readers on other threads see one list or the other */
	private volatile Vector<Hashtable<String, Object>> mAds = new Vector<Hashtable<String, Object>>();

	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgAdManager();
			z_sharedInstance.loadAds();
		}
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	/**
	 * Null before initialize and after destroy.
	 */
	public static bfgAdManager sharedInstance()
	{
		return z_sharedInstance;
	}

	@Override
	public String getPackagePath()
	{
		return bfgManager.getBaseContext().getFilesDir().getAbsolutePath() + "/" + ADS_FOLDER;
	}

	/**
	 * The package's index and every image it names; null when the package has no index.
	 */
	@Override
	public Vector getActiveFiles()
	{
		Vector<String> activeFiles = null;
		Vector<Hashtable<String, Object>> ads = adsFromJSON(readPackageIndex());
		if (ads != null)
		{
			activeFiles = new Vector<String>();
			activeFiles.add(ADS_INDEX);
			for (Hashtable<String, Object> ad : ads)
			{
				if (ad.get("image") != null)
				{
					activeFiles.add(ad.get("image").toString());
				}
			}
		}
		return activeFiles;
	}

	/**
	 * Reloads the ads and tells a running bfgAdsController through BFG_NOTIFICATION_ADS_UPDATED.
	 */
	@Override
	public void updated()
	{
		Log.d(TAG, "ad package updated");
		loadAds();

		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null)
		{
			center.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADS_UPDATED, null), 0);
		}
	}

	/**
	 * The current ads, each a table with "image" and "url". Empty when there is none.
	 */
	public Vector<Hashtable<String, Object>> getAds()
	{
		return mAds;
	}

	/**
	 * The banner of one of getAds()' entries: from the package folder (or its webp twin) when the
	 * ad came from the package, else from the assets. null when it cannot be read.
	 */
	public Bitmap loadAdImage(Hashtable<String, Object> ad)
	{
		Bitmap bitmap = null;
		String path = (String) ad.get(IMAGE_PATH_KEY);
		if (path != null)
		{
			if (!new File(path).exists())
			{
				path = bfgUtils.changeExtension(path, "webp");
			}
			bitmap = bfgUtils.loadImageFromPath(path);
		}
		else if (ad.get("image") != null)
		{
			try
			{
				InputStream in = bfgManager.getBaseContext().getAssets().open(ad.get("image").toString());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
			catch (IOException e)
			{
				Log.d(TAG, "Missing ad image asset " + ad.get("image"));
			}
		}
		return bitmap;
	}

	/**
	 * The package's ads when its index is present and lists some, else the bundled ones.
	 */
	private void loadAds()
	{
		Vector<Hashtable<String, Object>> ads = adsFromJSON(readPackageIndex());
		if (ads != null && ads.size() > 0)
		{
			for (Hashtable<String, Object> ad : ads)
			{
				if (ad.get("image") != null)
				{
					ad.put(IMAGE_PATH_KEY, getPackagePath() + "/" + ad.get("image"));
				}
			}
			Log.d(TAG, "using " + ads.size() + " ads from the package");
		}
		else
		{
			ads = adsFromJSON(readAssetIndex());
			if (ads == null)
			{
				ads = new Vector<Hashtable<String, Object>>();
			}
			Log.d(TAG, "using " + ads.size() + " bundled ads");
		}
		mAds = ads;
	}

	@SuppressWarnings("unchecked")
	private Vector<Hashtable<String, Object>> adsFromJSON(String json)
	{
		Vector<Hashtable<String, Object>> ads = null;
		if (json != null)
		{
			Hashtable<String, Object> index = bfgSettings.readFromJSON(json, ADS_KEY);
			if (index != null && index.get(ADS_KEY) instanceof Vector)
			{
				ads = new Vector<Hashtable<String, Object>>();
				for (Object ad : (Vector<Object>) index.get(ADS_KEY))
				{
					if (ad instanceof Hashtable)
					{
						ads.add((Hashtable<String, Object>) ad);
					}
				}
			}
		}
		return ads;
	}

	/**
	 * The package's index text; null when the package has not been unzipped.
	 */
	private String readPackageIndex()
	{
		String json = null;
		File index = new File(getPackagePath(), ADS_INDEX);
		if (index.exists())
		{
			try
			{
				json = bfgUtils.readText(new FileInputStream(index));
			}
			catch (IOException e)
			{
				Log.d(TAG, "Failed to read " + index.getPath());
			}
		}
		return json;
	}

	private String readAssetIndex()
	{
		String json = null;
		Context context = bfgManager.getBaseContext();
		try
		{
			json = bfgUtils.readText(context.getAssets().open(ADS_INDEX));
		}
		catch (IOException e)
		{
			Log.d(TAG, "Missing asset " + ADS_INDEX);
		}
		return json;
	}
}
