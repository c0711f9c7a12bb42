/*
 * Stand-in for the Amazon GameCircle client (a sign-in game service). This is a plain stand-in:
 * nobody is ever signed in here, so every request answers with the error "NOT_SIGNED_IN".
 */
package com.amazon.ags.api;

import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;

public class AmazonGamesClient implements AmazonGames {
	
	private static final String TAG = "AmazonGames";
	
	private static AmazonGamesClient instance;
	
	private final AchievementsClient achievementsClient = new AchievementsClient();
	
	/**
	 * The client; never signed in.
	 */
	public static AmazonGames getInstance() {
		if (instance == null) {
			Log.d(TAG, "client created, not signed in");
			instance = new AmazonGamesClient();
		}
		return instance;
	}
	
	@Override
	public AchievementsClient getAchievementsClient() {
		return achievementsClient;
	}
}
