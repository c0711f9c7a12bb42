/*
 * Stand-in for the Amazon GameCircle client (a sign-in game service). This is a plain stand-in:
 * nobody is ever signed in here, so every request answers with the error "NOT_SIGNED_IN".
 */
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.RequestResponse;

/**
 * The achievements part of the game service.
 */
public class AchievementsClient {
	
	private static final String TAG = "AmazonGames";
	
	/**
	 * Not signed in: the answer is the error "NOT_SIGNED_IN".
	 */
	public AGResponseHandle<RequestResponse> resetAchievements(String achievementId) {
		Log.d(TAG, "resetAchievements(" + achievementId + "): not signed in");
		return new AGResponseHandle<RequestResponse>(new RequestResponse("NOT_SIGNED_IN"));
	}
}
