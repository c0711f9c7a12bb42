/*
 * Robolectric tests for the library core: settings storage and typed reads, JSON parsing and path
 * lookup, URL keyword filling, path helpers, reachability, notification delivery and the callbacks
 * of bfgURLConnection. Recorder turns each listener callback into a short string so load can
 * compare the exact order of callbacks for one request. load returns once a finish or an error has
 * been recorded.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordeza.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryCoreTest extends AppTest
{
	static class Recorder implements bfgURLConnectionListener
	{
		/**
		 * A Vector because callbacks arrive on the connection's thread while waitFor reads the
		 * list on the test thread.
		 */
		final List<String> got = new Vector<String>();

		public void connection(bfgURLConnectionInterface c, int status)
		{
			got.add("status " + status);
		}

		public void connection(bfgURLConnectionInterface c, byte[] data)
		{
			// The body is trimmed, so "OK" followed by a newline records "body OK" and an empty
			// body records "body ".
			got.add("body " + new String(data).trim());
		}

		public void connection(bfgURLConnectionInterface c, String error)
		{
			got.add("error");
		}

		public void connectionDidFinishLoading(bfgURLConnectionInterface c)
		{
			got.add("finish");
		}
	}

	static List<String> load(String url) throws Exception
	{
		Recorder recorder = new Recorder();
		new bfgURLConnection(url, recorder).start();
		// Waits for either ending: a failed request records only "error", with no finish.
		waitFor(() -> recorder.got.contains("finish") || recorder.got.contains("error"));
		return recorder.got;
	}

	@Test
	public void gameStartLoadsSettingsAndStringTables() throws Exception
	{
		launchGame();

		assertEquals(3600, bfgSettings.getInteger("dashboard_timeout", 0));
		assertEquals("OK", bfgStrings.stringFromKey("bfgpromodashboard/ok"));
		assertEquals("Play", bfgStrings.stringFromKey("bfgpromodashboard_maintitle/play"));
		assertEquals("3", bfgStrings.stringFromKey("bfgrating/days_until_prompt"));
	}

	@Test
	public void writtenValueIsReadBackAfterRestart() throws Exception
	{
		launchGame();
		bfgSettings.set("hint_level", 4);
		bfgSettings.write();
		// destroy drops the in-memory settings, so null here proves the later read comes from what
		// write stored.
		bfgManager.destroy();
		assertNull(bfgSettings.get("hint_level"));

		launchGame();
		assertEquals(4, bfgSettings.getInteger("hint_level", 0));
	}

	@Test
	public void notificationReachesNamedMethodUntilRemoved() throws Exception
	{
		launchGame();
		bfgManager.sharedInstance().sendMainMenuMessage();
		idle();
		// The notification is delivered to the game, which logs the method name under the Unity
		// tag.
		assertTrue(logged("Unity", "GDNMainMenuButtonPressed"));

		NSNotificationCenter.defaultCenter().removeObserver(game.get());
		// Clearing the log keeps the earlier entry from satisfying the check that follows.
		ShadowLog.clear();
		bfgManager.sharedInstance().sendMainMenuMessage();
		idle();
		assertFalse(logged("Unity", "GDNMainMenuButtonPressed"));
	}

	@Test
	public void urlConnectionDeliversStatusBodyAndFinish() throws Exception
	{
		assertEquals(Arrays.asList("status 200", "body OK", "finish"), load(serveStandIn() + "/iap_notification.php"));
	}

	@Test
	public void urlConnectionErrorStatusAndUnreachableServer() throws Exception
	{
		assertEquals(Arrays.asList("status 404", "body ", "finish"), load(serveStandIn() + "/missing.php"));
		// Nothing listens at noServer, so the only callback is the error, with no status, body or
		// finish.
		assertEquals(Arrays.asList("error"), load(noServer() + "/3/startup.php"));
	}

	@Test
	public void settingsConvertNumbersBooleansAndStringsAfterStoring()
	{
		bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
		bfgSettings.set(bfgRating.kbfgRatingDeclinedToRate, true);
		bfgSettings.set("big", 5000000000L);
		bfgSettings.set("text", " 42 ");
		bfgSettings.set("real", "2.9");
		bfgSettings.set("word", "no");
		bfgSettings.set("junk", "maybe");
		bfgSettings.set("zero", 0);
		// write, destroy and initialize make every read below go through the stored form, so the
		// conversions checked are those after a round trip.
		bfgSettings.write();
		bfgSettings.destroy();
		bfgSettings.initialize();

		// Traced from the values set above: true reads as 1, " 42 " as 42, "2.9" as 2, "no" as 0
		// and false, "maybe" falls back to the defaults 7 and true, 0 reads as false and a missing
		// key returns its default 9.
		assertEquals(1, bfgSettings.getInteger(bfgRating.kbfgRatingDeclinedToRate, 0));
		assertTrue(bfgSettings.getBoolean(bfgRating.kbfgRatingDeclinedToRate, false));
		assertEquals(5000000000L, bfgSettings.getLong("big", 0));
		assertEquals(42, bfgSettings.getInteger("text", 0));
		assertEquals(2, bfgSettings.getInteger("real", 0));
		assertEquals(0, bfgSettings.getInteger("word", 7));
		assertFalse(bfgSettings.getBoolean("word", true));
		assertEquals(7, bfgSettings.getInteger("junk", 7));
		assertTrue(bfgSettings.getBoolean("junk", true));
		assertFalse(bfgSettings.getBoolean("zero", true));
		assertEquals(9, bfgSettings.getLong("absent", 9));
		bfgSettings.destroy();
	}

	@Test
	public void jsonTreesArraysNonJsonAndPaths()
	{
		// null entries vanish from both arrays and objects, 5000000000 becomes a Long, and paths
		// are slash separated.
		Hashtable<String, Object> tree = bfgSettings.readFromJSON("{\"a\":{\"b\":[1,5000000000,1.5,\"x\",true,null]},\"n\":null}", null);
		NSObjectPathWalker walker = NSObjectPathWalker.initWithDictionary(tree);
		assertEquals(Arrays.asList(1, 5000000000L, 1.5, "x", true), walker.objectFromPath("a/b"));
		assertFalse(tree.containsKey("n"));
		assertNull(walker.objectFromPath("a/c"));
		// Naming a child of an array yields null, just as a missing key does.
		assertNull(walker.objectFromPath("a/b/c"));
		// Writing the tree to JSON and reading it back gives an equal table.
		assertEquals(tree, bfgSettings.readFromJSON(bfgSettings.writeToJSON(tree), null));

		// A top-level array is stored under the given key, or under the anonymous array key when
		// the key is null; markup and a bare number both give null.
		assertEquals(Arrays.asList(1), bfgSettings.readFromJSON("[1]", "k").get("k"));
		assertEquals(Arrays.asList(1), bfgSettings.readFromJSON("[1]", null).get(bfgConsts.BFG_ANONYMOUS_ARRAY_KEYNAME));
		assertNull(bfgSettings.readFromJSON("<html>", null));
		assertNull(bfgSettings.readFromJSON("42", null));
	}

	@Test
	public void urlKeywordsAllFilledAndServerFromSetting()
	{
		bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
		assertTrue(bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_PROMO_SERVER).startsWith("https://mobileservices.gamevendor.example/3/"));

		// The setting replaces the default server, and every VAR_ keyword in the appended query is
		// filled, checked by the absence of "VAR_".
		bfgSettings.set("mobile_services_server", "http://127.0.0.1:9");
		String filled = bfgUtils.replaceURLKeywords(bfgConsts.BFGCONST_STARTUP_SERVER
				+ "&s=VAR_BUNDLE_ID_SUFFIX&c=VAR_TIMESTAMP_CUR&p=VAR_TIMESTAMP_PST&t=VAR_GAME_TITLE&f=VAR_FIRST_TIME");
		assertTrue(filled, filled.startsWith("http://127.0.0.1:9/") && !filled.contains("VAR_"));
		bfgSettings.destroy();
	}

	@Test
	public void pathRules()
	{
		assertEquals("c.png", bfgUtils.lastPathComponent("a/b/c.png"));
		assertEquals("a/b", bfgUtils.stringByDeletingLastPathComponent("a/b/c.png"));
		// A path with no slash leaves an empty string.
		assertEquals("", bfgUtils.stringByDeletingLastPathComponent("c"));
		assertEquals("a/b.webp", bfgUtils.changeExtension("a/b.png", "webp"));
		// A dot in a directory name is not taken as an extension, so ".webp" is appended.
		assertEquals("a.d/b.webp", bfgUtils.changeExtension("a.d/b", "webp"));
	}

	@Test
	public void reachabilityNoneWifiOther()
	{
		bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		bfgReachability reach = bfgReachability.reachabilityForInternetConnection();
		// Status 2 with the default network, 1 with connected wifi, 0 with a disconnected network
		// or with none at all.
		assertEquals(2, reach.currentReachabilityStatus());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, reach.currentReachabilityStatus());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, reach.currentReachabilityStatus());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, reach.currentReachabilityStatus());
	}
}
