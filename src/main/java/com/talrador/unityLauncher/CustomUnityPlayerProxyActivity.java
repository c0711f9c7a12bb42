package com.talrador.unityLauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Started by the installer once the game data is in place: starts the game activity of the package
 * it runs in (<package>.DevilsTriangleActivity) and finishes.
 */
public class CustomUnityPlayerProxyActivity extends Activity {
	
	private static final String TAG = "CustomUnityPlayerProxyActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String gameActivity = getPackageName() + ".DevilsTriangleActivity";
		Log.d(TAG, "starting " + gameActivity);
		
		Intent intent = new Intent();
		intent.setClassName(this, gameActivity);
		startActivity(intent);
		
		finish();
	}
}
