/*
 * Stand-in for the Amazon GameCircle client (a sign-in game service). This is a plain stand-in:
 * nobody is ever signed in here, so every request answers with the error "NOT_SIGNED_IN".
 */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;

/**
 * The game service's client.
 */
public interface AmazonGames {
	
	AchievementsClient getAchievementsClient();
}
