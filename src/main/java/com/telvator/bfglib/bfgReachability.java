package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection and of which kind.
 */
public class bfgReachability
{
	public static final int NOT_REACHABLE = 0;
	public static final int REACHABLE_VIA_WIFI = 1;
	public static final int REACHABLE_VIA_OTHER = 2;

	public static bfgReachability reachabilityForInternetConnection()
	{
		return new bfgReachability();
	}

	/**
	 * 0 no connection, 1 Wi-Fi, 2 any other network.
	 */
	@SuppressWarnings("deprecation")
	public int currentReachabilityStatus()
	{
		ConnectivityManager manager = (ConnectivityManager)bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			return NOT_REACHABLE;
		}
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? REACHABLE_VIA_WIFI : REACHABLE_VIA_OTHER;
	}
}
