/*
 * Robolectric tests of analytics and startup reporting, checked through log lines that ShadowLog
 * captures under the FlurryAgent and NSNotificationCenter tags. serveRecording adds a startup
 * handler that records each query and answers with the stub startup file, its package URLs
 * redirected to noServer. delivered counts notification deliveries by name and lastFlurry reads
 * the newest FlurryAgent line, so tests compare counts before and after an action.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dordeza.AppTest;
import com.dordeza.DevilsTriangleIntegration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest extends AppTest
{
	/**
	 * A Vector because the server's handler thread appends while the test thread reads.
	 */
	private final List<String> startupQueries = new Vector<String>();

	/**
	 * The stand-in server, noting the query of every startup request it answers. The packages it names are put
	 * where nothing listens, so their downloads fail whatever runs on the port the data names.
	 */
	private String serveRecording() throws Exception
	{
		String url = serveStandIn(), none = noServer();
		// This context answers /3/startup.php on the server that serveStandIn started.
		server.createContext("/3/startup.php", exchange -> {
			startupQueries.add(exchange.getRequestURI().getQuery());
			// The stub is read relative to the working directory on each request, and
			// VAR_SERVER/packages is replaced by the noServer address.
			byte[] body = new String(Files.readAllBytes(Paths.get("stubs/mobileservices/3/startup.php")), "UTF-8")
					.replace("VAR_SERVER/packages", none + "/packages").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return url;
	}

	/** How many notifications of that name the center has delivered. */
	private static long delivered(String name)
	{
		// Only exact "deliver " plus name messages count, and every repeat delivery of that name
		// adds one.
		return ShadowLog.getLogsForTag("NSNotificationCenter").stream()
				.filter(item -> item.msg.equals("deliver " + name)).count();
	}

	private static String lastFlurry()
	{
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("FlurryAgent");
		// Throws when nothing has been logged under FlurryAgent, since the last index is then -1.
		return items.get(items.size() - 1).msg;
	}

	@Test
	public void gameStartBeginsSessionAndEventsReachFlurry() throws Exception
	{
		launchGame("mobile_services_server", serveRecording());
		assertTrue(logged("FlurryAgent", "onStartSession"));

		DevilsTriangleIntegration.chapterStartEvent(3);
		DevilsTriangleIntegration.logOptionsShown();
		assertTrue(logged("FlurryAgent", "logEvent level_start {level=chapter 3}"));
		assertTrue(logged("FlurryAgent", "logEvent chapter started {chapter=3}"));
		assertTrue(logged("FlurryAgent", "logEvent options_shown"));
	}

	@Test
	public void startupRequestIsFilledAndServerSettingsAreStored() throws Exception
	{
		launchGame("mobile_services_server", serveRecording());
		// Waiting for the settings-updated delivery ensures the startup answer has been stored
		// before the settings are read.
		waitFor(() -> delivered(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED) == 1);

		String query = startupQueries.get(0);
		assertFalse(query, query.contains("VAR_"));
		// The trailing "&" makes the match cover the whole UDID value rather than a prefix of a
		// longer one.
		assertTrue(query, query.contains("bfgudid=" + bfgUtils.bfgUDID() + "&"));
		assertEquals("market://details?id=VAR_BUNDLE_ID", bfgSettings.get("review_url"));
		assertEquals(1, bfgSettings.getInteger("dashboard_active", 0));
		assertTrue(((Hashtable<?, ?>) bfgSettings.get("weekly_specials")).containsKey("current"));
		assertEquals(bfgSettings.get("review_url"), bfgManager.sharedInstance().serverSettings().get("review_url"));
	}

	@Test
	public void serverPromptIsShownOnce() throws Exception
	{
		launchGame("mobile_services_server", serveRecording());
		waitFor(() -> delivered(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED) == 1);
		// Exactly one dialog shown, the server's prompt titled "Welcome".
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		bfgManager.destroy();
		launchGame();
		// The second launch makes a second startup request, yet the shown-dialog count stays at 1,
		// so the prompt is not repeated.
		waitFor(() -> delivered(bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED) == 2);
		assertEquals(2, startupQueries.size());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withoutServerTheGameRunsAndLogsTheFailedRequest() throws Exception
	{
		launchGame();
		waitFor(() -> logged("bfgURLConnection", "request failed"));
		// A failed startup request must leave the activity running.
		assertFalse(game.get().isFinishing());
	}

	@Test
	public void pauseToBackgroundSendsTheSessionData() throws Exception
	{
		launchGame();
		// No session data is sent while the game stays in the foreground.
		assertFalse(logged("FlurryAgent", "session_data"));

		game.pause();
		assertTrue(lastFlurry().startsWith("onEndSession"));
		String data = ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith("logEvent session_data")).findFirst().orElse("");
		// The session_data event must carry keys 14 and 15 and the pair 33=FAS.
		assertTrue(data, data.contains("14=") && data.contains("15=") && data.contains("33=FAS"));
	}

	/** The sign-up is a screen over the game: coming back sends no resume, a later return does. */
	@Test
	public void newsletterScreenRefusesEmptyAddressAndKeepsValidOne() throws Exception
	{
		launchGame();
		DevilsTriangleIntegration.openISplashNewsletter();
		// The sign-up screen covers the game, so the game is paused before the started bfgSplash
		// is looked up.
		game.pause();
		bfgSplash splash = started(game.get(), bfgSplash.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		// With the address field empty the dialog stays open, a toast asks for a valid address and
		// nothing is sent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		assertFalse(DevilsTriangleIntegration.hasSentNewsletter());

		((EditText) shadowOf(dialog).getView()).setText("player@example.com");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(splash.isFinishing());
		assertTrue(DevilsTriangleIntegration.hasSentNewsletter());

		// The first return from the splash must not deliver bfg_app_resume, while a later pause
		// and resume delivers exactly one.
		long resumes = delivered("bfg_app_resume");
		game.resume();
		assertEquals(resumes, delivered("bfg_app_resume"));
		game.pause().resume();
		assertEquals(resumes + 1, delivered("bfg_app_resume"));
	}

	@Test
	public void softPaywallEventsLogTheirOwnNames()
	{
		// No launchGame here, so these events are logged even without a started game.
		DevilsTriangleIntegration.softUpSellMenuPurchaseCanceled();
		assertEquals("logEvent Soft Pay Wall Purchase Canceled", lastFlurry());
		DevilsTriangleIntegration.softUpSellMenuPurchaseAttempted();
		assertEquals("logEvent Soft Pay Wall Purchase Attempted", lastFlurry());
	}
}
