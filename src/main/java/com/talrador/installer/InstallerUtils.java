package com.talrador.installer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Where the installer keeps the downloaded game data: the app's own folder on external storage
 * when it is mounted (otherwise the callers use internal storage).
 */
public class InstallerUtils {
	
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The app's files folder on external storage (getExternalFilesDir(null)).
	 */
	public static String getAppExternalStoragePath(Context ctx) {
		return ctx.getExternalFilesDir(null).getAbsolutePath();
	}
	
	/**
	 * Creates the external game data folder when external storage is mounted; the internal
	 * files folder always exists.
	 */
	public static void setupAppGameDataPath(Context ctx) {
		if (isExternalStorageAvailable()) {
			File dir = new File(getAppExternalStoragePath(ctx));
			
			if (!dir.exists()) {
				Log.d("Installer", "creating game data folder " + dir + ": " + dir.mkdirs());
			}
		}
	}
}
