/*
 * Robolectric tests that the package's launch intent names DevilsTriangleActivity and that
 * starting it makes it UnityPlayer.currentActivity with a UnityPlayer as the content view's first
 * child. They also check that the back key is handled and logged under the Unity tag.
 */
package com.dordeza;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends AppTest
{
	@Test
	public void launcherStartsTheGameActivityWithTheUnityPlayer() throws Exception
	{
		// Read from the package manager, so this checks the manifest's launcher entry and not just
		// the activity the test builds.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		DevilsTriangleActivity activity = launchGame();

		assertEquals(DevilsTriangleActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(activity, UnityPlayer.currentActivity);
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void backKeyReachesUnity() throws Exception
	{
		DevilsTriangleActivity activity = launchGame();

		// onKeyDown must report the key as handled, and Unity must log it as BackButtonPressed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(logged("Unity", "BackButtonPressed"));
	}
}
