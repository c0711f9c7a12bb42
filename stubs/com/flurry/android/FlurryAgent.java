/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent. It does no network work and sends nothing:
 * every call is logged under the tag "FlurryAgent", so a run shows what would have been sent.
 * It also carries the members the project's com.flurry.android.SessionStarter calls when a session starts.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	/** The one agent that every static call works on. */
	private static final FlurryAgent z_agent = new FlurryAgent();

	/** True once the first-start initialisation (initOnFirstStart) has run. */
	boolean initialized;

	private String apiKey;

	private FlurryAgent()
	{
	}

	/** Starts a session: runs a SessionStarter on the shared agent, which inits once and then starts the session. */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.d(TAG, "onStartSession apiKey=" + apiKey);
		z_agent.apiKey = apiKey;
		new SessionStarter(z_agent, context, false).run();
	}

	public static void onEndSession(Context context)
	{
		Log.d(TAG, "onEndSession apiKey=" + z_agent.apiKey);
	}

	public static void logEvent(String eventId)
	{
		Log.d(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters)
	{
		Log.d(TAG, "logEvent " + eventId + " " + parameters);
	}

	/** First-start initialisation, called by SessionStarter while initialized is false. */
	static void initOnFirstStart(FlurryAgent agent, Context context)
	{
		agent.initialized = true;
		Log.d(TAG, "first start init");
	}

	/** Session start, called by SessionStarter on every session start. */
	static void startSession(FlurryAgent agent, Context context, boolean force)
	{
		Log.d(TAG, "session started apiKey=" + agent.apiKey + " force=" + force);
	}
}
