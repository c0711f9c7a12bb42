/*
 * Robolectric tests of DevilsTriangleIntegration's wider duties: moving the obb between the data
 * cache folder and the obb folder as the AMAZON flavour is created, paused and resumed; opening
 * email through a chooser or a toast; logging the error answer of an achievements reset; and
 * closing library screens so that only the next pause destroys bfgManager. Each test starts from
 * AppTest's launch and reset, and resetFlavour also clears the static package name after every
 * test so the AMAZON subclass cannot carry into the next one.
 */
package com.dordeza;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game activity's joins: the Amazon obb moves, email, GameCircle and the library's shut-down. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest extends AppTest
{
	private static final String AMAZON = "com.dordeza.amazondevilstrianglefull";

	/** The game activity as the Amazon flavour. */
	public static class AmazonGame extends DevilsTriangleIntegration
	{
		/**
		 * Reporting the AMAZON package name is the only change from DevilsTriangleIntegration.
		 */
		@Override
		public String getPackageName()
		{
			return AMAZON;
		}
	}

	@After
	public void resetFlavour()
	{
		// Emptied after each test so no test inherits the package name AmazonGame set.
		ReflectionHelpers.setStaticField(DevilsTriangleIntegration.class, "ourPackageName", "");
	}

	private static File obb(String folder, int version) throws Exception
	{
		// For example obb("obb/" + AMAZON, 3) gives <external
		// storage>/Android/obb/com.dordeza.amazondevilstrianglefull/main.3.com.dordeza.amazondevilstrianglefull.obb.
		return new File(Environment.getExternalStorageDirectory(), "Android/" + folder + "/main." + version + "." + AMAZON + ".obb");
	}

	@Test
	public void amazonOnKindleFireKeepsTheObbInTheObbFolderWhileShown() throws Exception
	{
		ShadowBuild.setModel("Kindle Fire");
		PackageInfo info = new PackageInfo();
		info.packageName = AMAZON;
		// Version 3 names the current obb files; the version 0 and 2 files made below are old ones
		// that create() must delete.
		info.versionCode = 3;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		File data = obb("data/" + AMAZON + "/cache", 3), inObb = obb("obb/" + AMAZON, 3);
		File oldData = obb("data/" + AMAZON + "/cache", 0), oldObb = obb("obb/" + AMAZON, 2);
		// Both mkdirs calls must return true, so neither folder may exist beforehand.
		assertTrue(data.getParentFile().mkdirs() && oldObb.getParentFile().mkdirs());
		for (File file : new File[] {data, oldData, oldObb}) assertTrue(file.createNewFile());

		// create() alone moves the current obb from the cache into the obb folder and deletes the
		// old ones.
		ActivityController<AmazonGame> amazon = Robolectric.buildActivity(AmazonGame.class).create();
		assertTrue(inObb.exists() && !data.exists());
		assertFalse(oldData.exists() || oldObb.exists());
		// Pausing moves the obb back to the data cache, and resuming moves it into the obb folder
		// again, so it sits there only while the game is shown.
		amazon.start().resume().pause();
		assertTrue(data.exists() && !inObb.exists());
		amazon.resume();
		assertTrue(inObb.exists() && !data.exists());
	}

	@Test
	public void openEmailClientOpensAChooserOrToastsWithoutEmailClients() throws Exception
	{
		launchGame();

		// With true the mail is sent as HTML: the chooser wraps a text/html intent whose text
		// keeps only the body's words, without the tags.
		DevilsTriangleIntegration.openEmailClient("help@example.com", "Subject", "<b>Body</b>", true);
		Intent chooser = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals("Body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// checkActivities(true) makes startActivity fail when no activity resolves the intent,
		// which is the case without email clients that produces the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		DevilsTriangleIntegration.openEmailClient("help@example.com", "Subject", "Body", false);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetAmazonGameCircleAchievementsLogsTheErrorAnswer()
	{
		DevilsTriangleIntegration.resetAmazonGameCircleAchievements();
		assertTrue(logged("DevilsTriangleIntegration", "Error received = NOT_SIGNED_IN"));
	}

	@Test
	public void closeAllActivitiesClosesLibraryScreensAndTheNextPauseShutsTheLibraryDownOnce() throws Exception
	{
		launchGame();
		// showSupport opens a bfgWebBrowser, which started builds from the game's next started
		// intent so that closeAllActivities has a live screen to finish.
		DevilsTriangleIntegration.showSupport("FR");
		idle();
		bfgWebBrowser browser = started(game.get(), bfgWebBrowser.class);

		DevilsTriangleIntegration.closeAllActivities();
		assertTrue(browser.isFinishing());
		assertNotNull(bfgManager.sharedInstance());
		// closeAllActivities does not destroy bfgManager by itself; the game's next pause does.
		game.pause();
		assertNull(bfgManager.sharedInstance());

		// The manager is set up again after that pause and survives stop and destroy, so the
		// shutdown happens only once.
		bfgManager.initializeWithActivity(game.get(), null);
		game.stop().destroy();
		assertNotNull(bfgManager.sharedInstance());
	}
}
