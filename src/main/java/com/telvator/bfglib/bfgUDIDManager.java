package com.telvator.bfglib;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the device id (settings key "bfgudid"). It is made once: the MD5 of the device's
 * ANDROID_ID, or a random UUID when the device has none. Every update posts
 * BFUDID_NOTIFICATION_UPDATED, on which bfgManager requests the startup settings.
 */
public class bfgUDIDManager
{
	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

	private static final String TAG = "bfgUDIDManager";
	private static final String kBFGUDIDKey = "bfgudid";

	private static bfgUDIDManager z_sharedInstance = null;

	public static synchronized bfgUDIDManager sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static synchronized void destroy()
	{
		z_sharedInstance = null;
	}

	public void updateBFGUDID()
	{
		String udid = bfgSettings.getString(kBFGUDIDKey, null);

		if (udid == null)
		{
			Context context = bfgManager.getBaseContext();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			udid = (androidId != null) ? bfgUtils.calculateMD5(androidId) : UUID.randomUUID().toString();
			bfgSettings.set(kBFGUDIDKey, udid);
			bfgSettings.write();
		}
		Log.d(TAG, "updateBFGUDID: " + udid);

		NSNotificationCenter.defaultCenter().postNotification(
				NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, null), 0);
	}
}
