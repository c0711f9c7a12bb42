/*
 * An activity that finishes as soon as it is created; launchDummyResumeActivity puts it briefly
 * over Unity's current activity with no transition, so that activity pauses and resumes.
 */
package com.dordeza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DummyResumeActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("DummyResumeActivity", "onCreate called");
		
		super.onCreate(savedInstanceState);
		finish();
	}
	
	public static void launchDummyResumeActivity()
	{
		Log.d("DummyResumeActivity", "launchDummyResumeActivity called");

		Activity curActivity = UnityPlayer.currentActivity;
		Intent intent = new Intent(curActivity, DummyResumeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		curActivity.startActivity(intent);
		curActivity.overridePendingTransition(0, 0);
		
	}
	
}
