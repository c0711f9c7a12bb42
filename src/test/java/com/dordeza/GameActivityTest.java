package com.dordeza;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends AppTest
{
	static boolean unityReceived(String method)
	{
		return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains(method));
	}

	@Test
	public void launcherStartsTheGameActivityWithTheUnityPlayer()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		DevilsTriangleActivity activity = Robolectric.buildActivity(DevilsTriangleActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(DevilsTriangleActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(activity, UnityPlayer.currentActivity);
		assertTrue(activity.findViewById(android.R.id.content) != null);
	}

	@Test
	public void backKeyReachesUnity()
	{
		DevilsTriangleActivity activity = Robolectric.buildActivity(DevilsTriangleActivity.class).setup().get();

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(unityReceived("BackButtonPressed"));
	}
}
