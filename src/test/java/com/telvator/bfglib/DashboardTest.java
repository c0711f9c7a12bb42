/*
 * Tests the library's dashboard, more-games, browser and branding screens, plus the weekly deal
 * choice, against a local HTTP server. launch() starts the server, points mobile_services_server
 * at it, launches the game through AppTest and subscribes noted() to four notifications, so that
 * posted records them in order. A screen is reached either with started(), for one the game has
 * already launched, or with open(), which pauses the game and builds its next started activity.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.dordeza.AppTest;
import com.dordeza.DevilsTriangleIntegration;
import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The promo dashboard, the more-games screen, the in-app browser and the branding screen, opened as the game
 * opens them, and the weekly deal choice they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTest
{
	private final List<String> posted = new ArrayList<>();
	/**
	 * Has a count of one. promo.php replies wait on it for up to 5 s, so a test sees the bundled
	 * promo image before the served one arrives.
	 */
	private final CountDownLatch promoReleased = new CountDownLatch(1);

	/**
	 * Called by the notification center through the name "noted" that launch() registers.
	 */
	public void noted(NSNotification note)
	{
		posted.add(note.getName());
	}

	/**
	 * Starts the game with the mobile services on a loopback server that answers only promo.php (its images
	 * moved to this server; held back until promoReleased) and the images, and records the notifications the
	 * tests look for.
	 */
	private DevilsTriangleActivity launch(Object... settings) throws Exception
	{
		// Answers /3/promo.php and /images/... with files read from stubs/mobileservices followed
		// by the request path.
		String base = serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean promo = path.equals("/3/promo.php");
			byte[] body = promo || path.startsWith("/images/") ? Files.readAllBytes(Paths.get("stubs/mobileservices" + path)) : new byte[0];
			if (promo)
			{
				try
				{
					// The wait ends after 5 seconds even if no test releases it. An interrupt is
					// ignored and the reply still goes out.
					promoReleased.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
			// Other paths get a 404; a length of -1 tells the server to send no body.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// The server's base URL is added as one more key/value pair after the caller's settings.
		Object[] all = Arrays.copyOf(settings, settings.length + 2);
		all[settings.length] = "mobile_services_server";
		all[settings.length + 1] = base;
		DevilsTriangleActivity activity = launchGame(all);
		// Observers are added after launchGame returns, so these notifications are recorded only
		// from then on.
		for (String name : new String[] {bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART,
				bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED})
			NSNotificationCenter.defaultCenter().addObserver(this, "noted", name, null);
		return activity;
	}

	/** The game's next started activity, opened over the paused game. */
	private <T extends Activity> ActivityController<T> open(Class<T> cls)
	{
		// The game is paused first, as on a device, where the game pauses before the new activity
		// resumes.
		game.pause();
		return Robolectric.buildActivity(cls, shadowOf(game.get()).getNextStartedActivity()).setup();
	}

	@Test
	public void resumeShowsDashboardWithTitleDealIconsAndButtons() throws Exception
	{
		bfgpromodashboardViewController dash = started(launch("dashboard_active", 1), bfgpromodashboardViewController.class);

		assertNotNull(((ImageView) dash.findViewById(0x2000)).getDrawable());
		assertNotNull(((ImageView) dash.findViewById(bfgpromodashboardWeeklyView.DEALIMAGE_ID)).getDrawable());
		assertEquals(View.VISIBLE, dash.findViewById(bfgpromodashboardViewController.WEEKLYVIEW_ID).getVisibility());
		assertFalse(((Button) dash.findViewById(bfgpromodashboardWeeklyView.DEALBUTTON_ID)).getText().toString().isEmpty());
		assertEquals(3, ((ViewGroup) dash.findViewById(bfgpromodashboardViewController.GAMEICONSVIEW_ID)).getChildCount());
		assertEquals(View.VISIBLE, dash.findViewById(bfgpromodashboardMainTitleView.PLAYBUTTON_ID).getVisibility());
		assertEquals(View.GONE, dash.findViewById(bfgpromodashboardMainTitleView.CONTINUEBUTTON_ID).getVisibility());
		assertFalse(((Button) dash.findViewById(bfgpromodashboardMainTitleView.MAINMENUBUTTON_ID)).getText().toString().isEmpty());
	}

	@Test
	public void linkShareLoadingViewShowsWhileAnOpenIsSlowAndHidesAtItsEnd() throws Exception
	{
		bfgpromodashboardViewController dash = started(launch("dashboard_active", 1), bfgpromodashboardViewController.class);
		View loading = ReflectionHelpers.getField(dash, "mLoadingView");
		// Posting these two notifications by name plays a slow link-share open and its end. The
		// loading view shows on the first and becomes INVISIBLE, not GONE, on the second.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGLIB_NOTIFICATION_OPENLINKSHAREURL_LONGDELAY", null), 0);
		idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGLIB_NOTIFICATION_OPENLINKSHAREURL_ENDED", null), 0);
		idle();
		assertEquals(View.INVISIBLE, loading.getVisibility());
	}

	@Test
	public void continuePostsColdStartThenWarmStart() throws Exception
	{
		launch("dashboard_active", 1);
		ActivityController<bfgpromodashboardViewController> dash = open(bfgpromodashboardViewController.class);
		dash.get().findViewById(bfgpromodashboardMainTitleView.PLAYBUTTON_ID).performClick();
		assertTrue(dash.get().isFinishing());
		// The order follows a device: the dashboard pauses, the game resumes, then the dashboard
		// stops and is destroyed.
		dash.pause();
		game.resume();
		dash.stop().destroy();
		idle();
		game.pause(); // to the background and back within the dashboard's timeout: a warm start
		game.resume();
		idle();
		assertEquals(Arrays.asList(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART), posted);
	}

	@Test
	public void mainMenuReachesUnity() throws Exception
	{
		bfgpromodashboardViewController dash = started(launch("dashboard_active", 1), bfgpromodashboardViewController.class);
		dash.findViewById(bfgpromodashboardMainTitleView.MAINMENUBUTTON_ID).performClick();
		idle();

		assertTrue(dash.isFinishing());
		assertTrue(logged("Unity", "GDNMainMenuButtonPressed"));
	}

	@Test
	public void tapOutsideOrCloseDismissesButTapOnFrameDoesNot() throws Exception
	{
		bfgpromodashboardViewController dash = started(launch("dashboard_active", 1), bfgpromodashboardViewController.class);
		// The window frame keeps the tap, while the root layout around it dismisses. A fresh
		// dashboard then tries the close button, and each dismissal posts MOREGAMES_CLOSED, hence
		// the count of two.
		dash.findViewById(bfgpromodashboardViewController.WINDOWFRAME_ID).performClick();
		assertFalse(dash.isFinishing());
		dash.findViewById(bfgpromodashboardViewController.ROOTLAYOUT_ID).performClick();
		assertTrue(dash.isFinishing());

		dash = Robolectric.buildActivity(bfgpromodashboardViewController.class).setup().get();
		dash.findViewById(bfgpromodashboardViewController.CLOSEBUTTON_ID).performClick();
		assertTrue(dash.isFinishing());
		idle();
		assertEquals(2, posted.stream().filter(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED::equals).count());
	}

	@Test
	public void moreGamesShowsBundledThenServedPromoAndTapOpensMailChooser() throws Exception
	{
		launch();
		DevilsTriangleIntegration.showMoreGames();
		bfgpromodashboardMoreGamesViewController more = started(game.get(), bfgpromodashboardMoreGamesViewController.class);
		ImageView promo = more.findViewById(bfgpromodashboardMoreGamesView.PROMOBUTTON_ID);
		// 256 is the width of the bundled promo image; once promo.php is released, the width
		// reaches 480, that of the image served from the local server.
		assertEquals(256, promo.getDrawable().getIntrinsicWidth());
		promoReleased.countDown();
		waitFor(() -> promo.getDrawable().getIntrinsicWidth() == 480);

		promo.performClick();
		// The tap asks for a chooser that wraps an intent of type message/rfc822.
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void supportOpensTheBrowserOnTheLanguagePage() throws Exception
	{
		DevilsTriangleActivity activity = launch();
		DevilsTriangleIntegration.showSupport("FR");
		bfgWebBrowser browser = started(activity, bfgWebBrowser.class);
		assertEquals("http://www.telvator.com/help/index.html?rn=1813", shadowOf((WebView) ReflectionHelpers.getField(browser, "mWebView")).getLastLoadedUrl());
	}

	@Test
	public void supportOfflineShowsTheNoConnectionAlert() throws Exception
	{
		DevilsTriangleActivity activity = launch();
		// Clearing the active network makes showSupport raise an alert instead of starting the
		// browser.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		DevilsTriangleIntegration.showSupport("FR");

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Turns branding on and presses Play on the dashboard: the branding screen opens over the game. */
	private ActivityController<bfgBrandingViewController> showBranding() throws Exception
	{
		bfgpromodashboardViewController dash = started(launch("dashboard_active", 1), bfgpromodashboardViewController.class);
		// Branding is switched on after the dashboard is up, so pressing Play leads to the
		// branding screen.
		bfgManager.useBFGBranding(true);
		dash.findViewById(bfgpromodashboardMainTitleView.PLAYBUTTON_ID).performClick();
		return open(bfgBrandingViewController.class);
	}

	@Test
	public void brandingSlidesItsImagesAndATapEndsIt() throws Exception
	{
		ActivityController<bfgBrandingViewController> branding = showBranding();
		ViewGroup content = branding.get().findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		// After 500 ms of looper time a third child has been added to the content view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, content.getChildCount());
		assertNotNull(((ImageView) content.getChildAt(1)).getDrawable());

		content.getChildAt(2).performClick();
		idle();
		assertTrue(branding.get().isFinishing());
		// The test finishes, destroys and idles the branding activity before it looks for
		// COMPLETED.
		branding.pause().stop().destroy();
		idle();
		assertTrue(posted.contains(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED));
	}

	@Test
	public void startBrandingShowsItOnceAndStopBrandingEndsIt() throws Exception
	{
		ActivityController<bfgBrandingViewController> branding = showBranding();

		// startBranding returns false while branding is already showing.
		assertFalse(bfgManager.sharedInstance().startBranding());
		bfgManager.sharedInstance().stopBranding();
		assertTrue(branding.get().isFinishing());
	}

	@Test
	public void datedDealWinsOverDefaultOnlyWhileItsRangeHoldsNow() throws Exception
	{
		launch();
		LocalDate today = LocalDate.now();
		// Each row is a start and end offset in days from today. {-1,1} spans today, so "week"
		// wins; {-3,-1} ended yesterday, so "default" is chosen.
		int[][] ranges = { {-1, 1}, {-3, -1} };
		String[] winners = {"week", "default"};
		for (int i = 0; i < ranges.length; i++)
		{
			// LocalDate.toString writes the dates in ISO form, and the JSON is rebuilt with new
			// dates in each round.
			bfgSettings.set("weekly_specials", bfgSettings.readFromJSON("{\"default\": {\"url\": \"d\"}, \"week\": {\"url\": \"w\", \"start\": \""
					+ today.plusDays(ranges[i][0]) + "\", \"end\": \"" + today.plusDays(ranges[i][1]) + "\"}}", null));
			assertEquals(winners[i], new bfgpromodashboardWeeklyDealManager().getActiveDeal().symbolicname);
		}
	}
}
