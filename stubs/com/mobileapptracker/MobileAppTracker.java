/*
 * Stand-in for the MobileAppTracker install/action tracking SDK. It does no network work and sends
 * nothing: every call is logged under the tag "MobileAppTracker".
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker
{
	private static final String TAG = "MobileAppTracker";

	private final String packageName;

	public MobileAppTracker(Context context)
	{
		packageName = context.getPackageName();
		Log.d(TAG, "created for " + packageName);
	}

	public void trackInstall()
	{
		Log.d(TAG, "trackInstall " + packageName);
	}

	public void trackAction(String action)
	{
		Log.d(TAG, "trackAction " + action);
	}
}
