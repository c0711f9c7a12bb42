/*
 * Stand-in for the Unity engine's UnityPlayer (the engine's view and its bridge to the game's
 * scripts). This is a plain stand-in: the view is a dark panel with a label and renders nothing,
 * and UnitySendMessage only logs (tag "Unity") what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {
	
	private static final String TAG = "Unity";
	
	/**
	 * The activity showing the player.
	 */
	public static Activity currentActivity;
	
	public UnityPlayer(Context context) {
		super(context);
		setBackgroundColor(0xFF101820);
		
		TextView label = new TextView(context);
		label.setText("Unity player");
		label.setTextColor(Color.WHITE);
		addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	/**
	 * Sends a message to a method of a game object in the game's scripts; here it is logged,
	 * e.g. "UnitySendMessage PersistentObjects.BackButtonPressed()".
	 */
	public static void UnitySendMessage(String gameObject, String method, String arg) {
		Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + arg + ")");
	}
}
