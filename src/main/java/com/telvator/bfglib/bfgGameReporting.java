/*
 * Forwards the game's analytics events to the shared bfgReporting instance. Every public method
 * fixes an event name and, when it takes an argument, one parameter name; the private logEvent
 * writes a debug line and then picks bfgReporting's bare-event overload or its parameter-table
 * overload. The lazily made singleton keeps no state of its own.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.util.Hashtable;

/**
 * The game's own analytics events. Each method logs one named event through bfgReporting, with
 * its value (if any) as a parameter.
 */
public class bfgGameReporting
{
	private static final String TAG = "bfgGameReporting";

	private static bfgGameReporting z_sharedInstance = null;

	/**
	 * Synchronized so the null check and the creation happen as one step, giving a single instance
	 * even when the first calls come from several threads at once.
	 */
	public static synchronized bfgGameReporting sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}

	public void logOptionsShown()
	{
		logEvent("options_shown", null, null);
	}

	public void logPurchaseMainMenuShown()
	{
		logEvent("purchase_mainmenu_shown", null, null);
	}

	public void logPurchasePayWallShown(String paywall)
	{
		logEvent("purchase_paywall_shown", "paywall", paywall);
	}

// button: 0 buy, 1 restore, 2 later
	public void logIAPButtonTapped(int button)
	{
		// The button is sent as decimal text, e.g. button 2 gives button="2", because the
		// parameter table holds only strings.
		logEvent("iap_button_tapped", "button", Integer.toString(button));
	}

	public void logRateMainMenuCanceled()
	{
		logEvent("rate_mainmenu_canceled", null, null);
	}

	public void logLevelStart(String level)
	{
		logEvent("level_start", "level", level);
	}

	public void logLevelFinished(String level)
	{
		logEvent("level_finished", "level", level);
	}

	public void logMiniGameStart(String miniGame)
	{
		logEvent("minigame_start", "minigame", miniGame);
	}

	public void logMiniGameFinished(String miniGame)
	{
		logEvent("minigame_finished", "minigame", miniGame);
	}

	public void logMiniGameSkipped(String miniGame)
	{
		logEvent("minigame_skipped", "minigame", miniGame);
	}

	public void logGameCompleted()
	{
		logEvent("game_completed", null, null);
	}

	public void logAchievementEarned(String achievement)
	{
		logEvent("achievement_earned", "achievement", achievement);
	}

	public void logTellAFriendTapped()
	{
		logEvent("tell_a_friend_tapped", null, null);
	}

	public void logPurchaseSuccessful()
	{
		logEvent("purchase_successful", null, null);
	}

// Logs name alone, or with the parameter paramName = value when paramName is given
	private void logEvent(String name, String paramName, String value)
	{
		// For example, logLevelStart("3") logs "level_start level=3"; an event without a parameter
		// logs only its name.
		Log.d(TAG, name + ((paramName != null) ? (" " + paramName + "=" + value) : ""));

		if (paramName == null)
		{
			bfgReporting.sharedInstance().logEvent(name);
		}
		else
		{
			Hashtable<String, String> params = new Hashtable<String, String>();
			// value must not be null here, since Hashtable.put throws NullPointerException on a
			// null value.
			params.put(paramName, value);
			bfgReporting.sharedInstance().logEvent(name, params);
		}
	}
}
