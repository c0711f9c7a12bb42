package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the library: screen and orientation, zip images, paths and files,
 * preferences, dictionaries, URL keywords and app identity. The context is always
 * bfgManager.getBaseContext().
 */
public class bfgUtils
{
	private static final String TAG = "bfgUtils";

	/**
	 * Library version sent as VAR_BFG_VER (formatted with bfgConsts.VAR_BFG_VER_FMT).
	 */
	public static final int BFGLIB_VERSION = 0x03000000;

	/**
	 * Resolution keys by resolution type, as the server and branding.json use them.
	 */
	private static final String[] kResolutionNames = {"480", "600", "720", "800"};
	private static final String kPrefsFile = "bfgPrefs";
	private static final String kTimeFormat = "yyyy-MM-dd HH:mm:ss";

	private static bfgUtils z_sharedInstance = null;

	public static synchronized void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUtils();
		}
	}

	public static synchronized void destroy()
	{
		z_sharedInstance = null;
	}

	/**
	 * Made on first use when initialize has not run (views ask for it on their own).
	 */
	public static synchronized bfgUtils sharedInstance()
	{
		initialize();
		return z_sharedInstance;
	}

	// Screen

	/**
	 * 0..3 from the shorter screen side in pixels: under 600, under 720, under 800, 800 and more.
	 */
	public int getScreenResolutionType()
	{
		DisplayMetrics metrics = bfgManager.getBaseContext().getResources().getDisplayMetrics();
		int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
		if (shorter < 600)
		{
			return 0;
		}
		if (shorter < 720)
		{
			return 1;
		}
		if (shorter < 800)
		{
			return 2;
		}
		return 3;
	}

	public boolean isLandscape()
	{
		return getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean hasMinimumResolution(int resType)
	{
		return sharedInstance().getScreenResolutionType() >= resType;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
	 */
	public static int getDeviceOrientation()
	{
		return bfgManager.getBaseContext().getResources().getConfiguration().orientation;
	}

	/**
	 * String.format patterns of (name, extension), the orientation's own variant first.
	 */
	public static String[] deviceAppropriateFormats()
	{
		if (getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE)
		{
			return new String[] {"%s-land.%s", "%s.%s"};
		}
		return new String[] {"%s-port.%s", "%s.%s"};
	}

	// Images

	/**
	 * Bundled files are assets, so the path is the asset name itself.
	 */
	public static String fullPathFromBundle(String name)
	{
		return name;
	}

	public static Bitmap loadImageFromZipFile(ZipLoaderVM zip, String name)
	{
		return (zip != null) ? zip.fileAsImage(name) : null;
	}

	/**
	 * A NinePatchDrawable when the PNG carries compiled nine-patch data, else a BitmapDrawable;
	 * null when the zip or the entry is missing.
	 */
	public static Drawable loadNinePatchFromZip(ZipLoaderVM zip, String name)
	{
		if (zip == null)
		{
			return null;
		}
		byte[] data = zip.fileAddress(name);
		if (data == null)
		{
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
		{
			return null;
		}

		Context context = bfgManager.getBaseContext();
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null && NinePatch.isNinePatchChunk(chunk))
		{
			return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), name);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	public static Bitmap loadImageFromPath(String path)
	{
		return BitmapFactory.decodeFile(path);
	}

	// Paths and files

	public static String getExternalCachePath()
	{
		Context context = bfgManager.getBaseContext();
		File dir = context.getExternalCacheDir();
		if (dir == null)
		{
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * "a/b/c.png" gives "c.png".
	 */
	public static String lastPathComponent(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * "a/b/c.png" gives "a/b"; a path without a slash gives "".
	 */
	public static String stringByDeletingLastPathComponent(String path)
	{
		int slash = path.lastIndexOf('/');
		return (slash < 0) ? "" : path.substring(0, slash);
	}

	/**
	 * "a/b.png" with "webp" gives "a/b.webp"; a name without an extension gets one.
	 */
	public static String changeExtension(String path, String ext)
	{
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/'))
		{
			path = path.substring(0, dot);
		}
		return path + "." + ext;
	}

	/**
	 * Everything the stream holds; the stream is closed.
	 */
	public static byte[] readBytes(InputStream is) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * The stream's text (UTF-8); the stream is closed.
	 */
	public static String readText(InputStream is) throws IOException
	{
		return new String(readBytes(is), "UTF-8");
	}

	public static boolean deleteFile(String path)
	{
		return new File(path).delete();
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean deleteDirectory(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteDirectory(child);
			}
		}
		return file.delete();
	}

	/**
	 * Writes the bytes to path (replacing the file), making missing parent directories.
	 */
	public static boolean writeDataToExternalFile(byte[] data, String path)
	{
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			Log.d(TAG, "writeDataToExternalFile failed: " + path, e);
			return false;
		}
	}

	// Preferences

	/**
	 * A table kept as JSON text under key in the preferences file "bfgPrefs"; def when absent or
	 * unreadable.
	 */
	public static Hashtable<String,Object> readFromPrefs(Context context, String key, Hashtable<String,Object> def)
	{
		SharedPreferences prefs = context.getSharedPreferences(kPrefsFile, Context.MODE_PRIVATE);
		String json = prefs.getString(key, null);
		if (json == null)
		{
			return def;
		}
		Hashtable<String,Object> table = bfgSettings.readFromJSON(json, null);
		return (table != null) ? table : def;
	}

	public static void writeToPrefs(Context context, String key, Hashtable<String,Object> value)
	{
		SharedPreferences prefs = context.getSharedPreferences(kPrefsFile, Context.MODE_PRIVATE);
		prefs.edit().putString(key, bfgSettings.writeToJSON(value)).commit();
	}

	// Dictionaries

	public static int readIntFromDictionary(Hashtable<?,?> d, String key, int def)
	{
		Number number = bfgSettings.toNumber(d.get(key));
		return (number != null) ? number.intValue() : def;
	}

	/**
	 * A Number value as is, others converted as settings are; 0 when absent or not a number (the
	 * callers use the value at once).
	 */
	public static Number readNumberFromDictionary(Hashtable<?,?> d, String key)
	{
		Number number = bfgSettings.toNumber(d.get(key));
		return (number != null) ? number : 0;
	}

	/**
	 * "1", "true", "yes" give true; "0", "false", "no" give false (any case); anything else def.
	 */
	public static boolean stringToBoolean(String value, boolean def)
	{
		if (value != null)
		{
			String text = value.trim();
			if (text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))
			{
				return true;
			}
			if (text.equals("0") || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no"))
			{
				return false;
			}
		}
		return def;
	}

	// URLs

	/**
	 * Fills the VAR_ keywords of the bfgConsts URL templates that callers leave in. VAR_SERVER is
	 * put in as is (setting "mobile_services_server"); every other value is URL-encoded.
	 */
	public static String replaceURLKeywords(String url)
	{
		Context context = bfgManager.getBaseContext();

		if (url.contains(bfgConsts.VAR_SERVER))
		{
			String server = bfgSettings.getString("mobile_services_server",
					bfgConsts.BFGCONST_SERVERSCHEME + ":" + bfgConsts.BFGCONST_SERVERDOMAIN);
			url = url.replace(bfgConsts.VAR_SERVER, server);
		}
		if (url.contains(bfgConsts.VAR_UDID))
		{
			url = url.replace(bfgConsts.VAR_UDID, encode(bfgUDID()));
		}
		if (url.contains(bfgConsts.VAR_BFG_VER))
		{
			url = url.replace(bfgConsts.VAR_BFG_VER, encode(String.format(bfgConsts.VAR_BFG_VER_FMT, BFGLIB_VERSION)));
		}
		if (url.contains(bfgConsts.VAR_LANGUAGE))
		{
			url = url.replace(bfgConsts.VAR_LANGUAGE, encode(Locale.getDefault().getLanguage()));
		}
		// The suffix first: VAR_BUNDLE_ID is a prefix of VAR_BUNDLE_ID_SUFFIX.
		if (url.contains(bfgConsts.VAR_BUNDLE_ID_SUFFIX))
		{
			url = url.replace(bfgConsts.VAR_BUNDLE_ID_SUFFIX, encode(lastPartOfBundleIdentifier()));
		}
		if (url.contains(bfgConsts.VAR_BUNDLE_ID))
		{
			url = url.replace(bfgConsts.VAR_BUNDLE_ID, encode(context.getPackageName()));
		}
		if (url.contains(bfgConsts.VAR_RESOLUTION))
		{
			url = url.replace(bfgConsts.VAR_RESOLUTION, encode(kResolutionNames[sharedInstance().getScreenResolutionType()]));
		}
		if (url.contains(bfgConsts.VAR_APP_STORE))
		{
			String store = bfgSettings.getString("app_store",
					context.getPackageName().contains("amazon") ? "amazon" : "google");
			url = url.replace(bfgConsts.VAR_APP_STORE, encode(store));
		}
		if (url.contains(bfgConsts.VAR_BFG_USEWEBP))
		{
			url = url.replace(bfgConsts.VAR_BFG_USEWEBP, "0");
		}
		if (url.contains(bfgConsts.VAR_PACKAGE_VER))
		{
			url = url.replace(bfgConsts.VAR_PACKAGE_VER, encode(bfgSettings.getString("package_version", "0")));
		}
		if (url.contains(bfgConsts.VAR_TIMESTAMP_PST))
		{
			url = url.replace(bfgConsts.VAR_TIMESTAMP_PST, encode(formatTime(TimeZone.getTimeZone("America/Los_Angeles"))));
		}
		if (url.contains(bfgConsts.VAR_TIMESTAMP_CUR))
		{
			url = url.replace(bfgConsts.VAR_TIMESTAMP_CUR, encode(standardizedLocalTime()));
		}
		if (url.contains(bfgConsts.VAR_GAME_TITLE))
		{
			url = url.replace(bfgConsts.VAR_GAME_TITLE, encode(getAppDisplayName()));
		}
		if (url.contains(bfgConsts.VAR_FIRST_TIME))
		{
			// session_starttime is kept in milliseconds; sent as epoch seconds.
			long start = bfgSettings.getLong("session_starttime", System.currentTimeMillis());
			url = url.replace(bfgConsts.VAR_FIRST_TIME, String.valueOf(start / 1000L));
		}
		return url;
	}

	/**
	 * Fills the BFGLIB link keywords: the device id, the bundle id suffix and the source type.
	 */
	public static String replace_U1LINK_Keywords(String url, String sourceType)
	{
		url = url.replace(bfgConsts.BFG_U1LINK_UDID, encode(bfgUDID()));
		url = url.replace(bfgConsts.BFG_U1LINK_BUNDLEIDSUFFIX, encode(lastPartOfBundleIdentifier()));
		url = url.replace(bfgConsts.BFG_U1LINK_SOURCE_TYPE, encode(sourceType));
		return url;
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return value;
		}
	}

	private static String formatTime(TimeZone zone)
	{
		SimpleDateFormat format = new SimpleDateFormat(kTimeFormat, Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date());
	}

	// Identity

	/**
	 * The device id kept by bfgUDIDManager; "" before it exists.
	 */
	public static String bfgUDID()
	{
		return bfgSettings.getString("bfgudid", "");
	}

	/**
	 * The package name after its last dot.
	 */
	public static String lastPartOfBundleIdentifier()
	{
		String packageName = bfgManager.getBaseContext().getPackageName();
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	/**
	 * versionName, else versionCode; "" when the package cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getAppVersion()
	{
		Context context = bfgManager.getBaseContext();
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return (info.versionName != null) ? info.versionName : String.valueOf(info.versionCode);
		}
		catch (Exception e)
		{
			Log.d(TAG, "getAppVersion failed", e);
			return "";
		}
	}

	public static String getAppDisplayName()
	{
		Context context = bfgManager.getBaseContext();
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * The local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String standardizedLocalTime()
	{
		return formatTime(TimeZone.getDefault());
	}

	/**
	 * MD5 of the UTF-8 bytes, as 32 lowercase hex digits.
	 */
	public static String calculateMD5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			// MD5 and UTF-8 are always present.
			throw new RuntimeException(e);
		}
	}
}
