package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Sends analytics events to FlurryAgent and collects the current session's data (numbered keys
 * with a text value or a count). endLogSession sends the collected data as one "session_data"
 * event and starts the next session empty.
 */
public class bfgReporting
{
	private static final String TAG = "bfgReporting";
	private static final String SESSION_DATA_EVENT = "session_data";

	private static bfgReporting z_sharedInstance = null;

// key -> String value (logData) or Integer count (logDataIncrement); guarded by this
	private HashMap<Integer, Object> sessionData = new HashMap<Integer, Object>();

	/** Created on first use, so callers may log before initialize. */
	public static synchronized bfgReporting sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgReporting();
		}
		return z_sharedInstance;
	}

	public static void initialize()
	{
		bfgReporting.sharedInstance();
	}

	/** Drops the instance and any session data not yet sent. */
	public static synchronized void destroy()
	{
		z_sharedInstance = null;
	}

	public void logEvent(String name)
	{
		Log.d(TAG, "logEvent: " + name);
		FlurryAgent.logEvent(name);
	}

	public void logEvent(String name, Hashtable<String, String> params)
	{
		Log.d(TAG, "logEvent: " + name + " " + params);
		FlurryAgent.logEvent(name, params);
	}

// Sets a value of this session's data; a later call for the same key replaces it
	public synchronized void logData(int key, String value)
	{
		sessionData.put(key, value);
	}

// Counts this session's occurrences of key
	public synchronized void logDataIncrement(int key)
	{
		Object count = sessionData.get(key);
		sessionData.put(key, (count instanceof Integer) ? (Integer)count + 1 : 1);
	}

	public void beginLogSession()
	{
		Context context = bfgManager.getBaseContext();
		String apiKey = bfgSettings.getString("flurry_api_key", "");

		Log.d(TAG, "beginLogSession");
		FlurryAgent.onStartSession(context, apiKey);
	}

	/** Sends this session's data (keys as strings), ends the agent's session and clears the data. */
	public synchronized void endLogSession()
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (Integer key : sessionData.keySet())
		{
			params.put(key.toString(), String.valueOf(sessionData.get(key)));
		}

		Log.d(TAG, "endLogSession: " + params);
		FlurryAgent.logEvent(SESSION_DATA_EVENT, params);
		FlurryAgent.onEndSession(bfgManager.getBaseContext());
		sessionData.clear();
	}
}
