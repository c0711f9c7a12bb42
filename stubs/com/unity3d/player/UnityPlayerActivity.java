/*
 * Stand-in for the Unity engine's UnityPlayerActivity, the activity the game activity extends.
 * This is a plain stand-in: it shows the UnityPlayer stand-in view (no rendering) and records
 * itself as UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	
	protected UnityPlayer mUnityPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		
		UnityPlayer.currentActivity = this;
	}
}
