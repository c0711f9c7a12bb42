/*
 * Robolectric tests that drive the download service, the package manager and the ad banner against
 * a local HTTP server set up by start. The /f/ handler counts each request, blocks on the release
 * latch, then answers with BODY or with the part after a Range offset. A test swaps in a one-count
 * latch to hold a download in progress and counts it down to let it finish. begin starts a
 * download through the static API and builds the service from the intent it queued. end polls the
 * status without idling the main looper, so broadcast-driven callbacks run only when a test calls
 * idle.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.View;

import com.dordeza.AppTest;
import com.dordeza.DevilsTriangleIntegration;
import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static com.telvator.bfglib.bfgDownload.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTest
{
	/**
	 * 100000 pseudorandom bytes from the fixed seed 1, so every run serves the same content and
	 * the written file can be compared byte for byte.
	 */
	static final byte[] BODY = new byte[100000];
	static { new java.util.Random(1).nextBytes(BODY); }

	String base;
	/**
	 * A zero count makes await return at once; volatile because the server's handler thread reads
	 * it while the test thread replaces it.
	 */
	volatile CountDownLatch release = new CountDownLatch(0);
	/**
	 * Range header of the most recent request, or null when it had none;
	 * resumeAsksForTheRestAndAppends reads it after the download ends.
	 */
	volatile String range;
	/**
	 * Counted on arrival, before the wait on release, so requests still held by the latch are
	 * included.
	 */
	final AtomicInteger requests = new AtomicInteger();
	ServiceController<bfgDownloadService> service;

	/** Game files under /f/ (honouring Range, held until release); the game's server is this one too. */
	DevilsTriangleActivity start(boolean wifi) throws Exception
	{
		base = serve("/f/", exchange -> {
			requests.incrementAndGet();
			// An interrupted wait is ignored and the response is still sent.
			try { release.await(); } catch (InterruptedException e) { }
			range = exchange.getRequestHeaders().getFirst("Range");
			// Removing every non-digit turns "bytes=40000-" into 40000; with no Range the whole
			// body is sent from offset 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// A ranged request gets 206 with the remaining length, for example 100000 - 40000 =
			// 60000 bytes.
			exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
			exchange.getResponseBody().write(BODY, from, BODY.length - from);
			exchange.close();
		});
		// The game's mobile_services_server setting is this same base, so startup and package
		// requests reach this handler's server too.
		DevilsTriangleActivity game = launchGame("mobile_services_server", base);
		// Without wifi the default active network stays in place, which reachabilityNoneWifiOther
		// shows is reported as status 2 rather than wifi.
		if (wifi)
			shadowOf((ConnectivityManager) game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		return game;
	}

	/** Begins the download and runs the service with the intent it was started with. */
	void begin(String url, String file, boolean resume)
	{
		assertTrue(beginDownloadFullURLs(url, file, resume));
		// The static call only queues a service start, which Robolectric records instead of
		// running, so the service is built here from that queued intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(bfgDownloadService.class, intent).create().startCommand(0, 1);
	}

	/** Waits for the end without running the main looper (which would deliver the NOTIFY broadcast). */
	static int end(String url) throws InterruptedException
	{
		// At most 200 polls of 25 ms, about five seconds; after that the current status is
		// returned, so a stuck download fails the assertion instead of hanging the test.
		for (int i = 0; i < 200 && getDownloadStatusFullURLs(url) == DOWNLOAD_STATUS_IN_PROGRESS; i++) Thread.sleep(25);
		return getDownloadStatusFullURLs(url);
	}

	@After
	public void stopService()
	{
		// service stays null in tests that never call begin.
		if (service != null) service.destroy();
		// The callback is static and outlives the test, so leaving it set would let one test's
		// lambda count calls made in the next.
		setDownloadStatusChangeCallback(null);
	}

	@Test
	public void downloadOnWifiWritesTheFileAndTellsTheGame() throws Exception
	{
		start(true);
		String url = base + "/f/game.bin";
		int[] calls = {0};
		setDownloadStatusChangeCallback(() -> calls[0]++);
		// Holding the response keeps the status at in-progress for the check below.
		release = new CountDownLatch(1);
		begin(url, "dl/game.bin", false);
		assertEquals(DOWNLOAD_STATUS_IN_PROGRESS, getDownloadStatusFullURLs(url));
		release.countDown();

		assertEquals(DOWNLOAD_STATUS_COMPLETED_SUCCESS, end(url));
		assertArrayEquals(BODY, Files.readAllBytes(Paths.get(getLocalStoragePath(), "dl/game.bin")));
		// The callback has not run yet although the download finished; it comes through the NOTIFY
		// broadcast, which runs only once idle drains the main looper, so the count goes from 0 to
		// exactly 1.
		assertEquals(0, calls[0]);
		idle();
		assertEquals(1, calls[0]);
	}

	@Test
	public void downloadNeedsWifi() throws Exception
	{
		start(false);
		assertFalse(beginDownloadFullURLs(base + "/f/game.bin", "game.bin", false));
		// A refused begin must queue no service start at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void stopRequestEndsTheDownloadAsInterruptedByUser() throws Exception
	{
		start(true);
		String url = base + "/f/slow.bin";
		release = new CountDownLatch(1);
		begin(url, "slow.bin", false);
		// The stop is issued while the handler is still held on release, so it is requested before
		// any body bytes are sent.
		stopDownloadFullURLs(url);
		release.countDown();
		assertEquals(DOWNLOAD_STATUS_INTERRUPTED_BY_USER, end(url));
	}

	@Test
	public void resumeAsksForTheRestAndAppends() throws Exception
	{
		start(true);
		File part = new File(getLocalStoragePath(), "part.bin");
		part.getParentFile().mkdirs();
		// The first 40000 bytes are already on disk; with resume the request must start at that
		// length and the result must equal all 100000 bytes.
		Files.write(part.toPath(), Arrays.copyOf(BODY, 40000));
		begin(base + "/f/part.bin", "part.bin", true);

		assertEquals(DOWNLOAD_STATUS_COMPLETED_SUCCESS, end(base + "/f/part.bin"));
		assertEquals("bytes=40000-", range);
		assertArrayEquals(BODY, Files.readAllBytes(part.toPath()));
	}

	@Test
	public void startupPackagesLandInTheirConsumersFoldersAndStaleFilesGo() throws Exception
	{
		// Runs against the serveStandIn server, not the /f/ handler, so the test never calls
		// start.
		String standIn = serveStandIn();
		File icons = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfgicons");
		File ads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfgads");
		File stale = new File(icons, "stale.png");
		icons.mkdirs();
		// A file already in bfgicons before launch, which must be gone once the icons package is
		// installed.
		stale.createNewFile();
		launchGame("mobile_services_server", standIn);

		// Waits for both the banner file and an empty package queue, since the banner can appear
		// before the last package is removed from the queue.
		waitFor(() -> new File(ads, "bfgads_banner2.png").exists() && bfgPackageManager.sharedInstance().getpackages().isEmpty());
		assertTrue(new File(icons, "icons.json").exists());
		assertFalse(stale.exists());
		assertEquals(2, bfgAdManager.sharedInstance().getAds().size());
	}

	@Test
	public void packageThatIsNoZipIsFetchedThreeTimesThenDropped() throws Exception
	{
		start(false);
		// Every /f/ request returns BODY, random bytes that are no zip archive, so each attempt
		// fails until the package is dropped after three requests.
		bfgPackageManager.sharedInstance().addPackage(base + "/f/icons.zip?v=2", bfgIconManager.sharedInstance());
		waitFor(() -> bfgPackageManager.sharedInstance().getpackages().isEmpty());
		assertEquals(3, requests.get());
	}

	@Test
	public void anUnwritableArchiveIsDroppedAndAPackageAddedAfterTheLastEndIsTriedOnce() throws Exception
	{
		start(false);
		bfgPackageManager manager = bfgPackageManager.sharedInstance();
		String blocked = base + "/f/blocked.zip?v=1";
		// A directory is created at the path the archive would be written to, cache/packages/ then
		// the MD5 of the URL plus .zip, so writing it fails; mkdirs returns true only when it
		// created the path.
		assertTrue(new File(bfgUtils.getExternalCachePath() + "/packages/" + bfgUtils.calculateMD5(blocked) + ".zip").mkdirs());
		manager.addPackage(blocked, bfgIconManager.sharedInstance());
		waitFor(() -> manager.getpackages().isEmpty());
		// Zero requests shows the package was dropped without ever being fetched.
		assertEquals(0, requests.get());

		// Holds the next request so the package can be inspected while its fetch is in flight.
		release = new CountDownLatch(1);
		manager.connectionDidFinishLoading(null); // the last download's end posts the next attempt
		manager.addPackage(base + "/f/icons.zip?v=2", bfgIconManager.sharedInstance());
		idle();
		// retryCount 1 means exactly one attempt was made for the package added after the last
		// download ended.
		assertEquals(1, manager.getpackages().get(0).getretryCount());
		release.countDown();
		waitFor(() -> manager.getpackages().isEmpty());
	}

	@Test
	public void showAdLaysTheBannerOverTheGameAndATapOpensTheAd() throws Exception
	{
		// start(false) only supplies the server; the banner needs no wifi.
		DevilsTriangleActivity game = start(false);
		DevilsTriangleIntegration.showAd();
		idle();
		ArrayList<View> found = new ArrayList<>();
		// The banner is found by its content description "Ad", not by an id.
		game.getWindow().getDecorView().findViewsWithText(found, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View banner = found.get(0);
		// The banner must sit directly in the activity's content view, laid over the game.
		assertSame(game.findViewById(android.R.id.content), banner.getParent());
		assertNotNull(((android.widget.ImageButton) banner).getDrawable());

		banner.performClick();
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The tap opens ad_link.php on the same base the game was launched with.
		assertTrue(view.getDataString().startsWith(base + "/ad_link.php?"));

		DevilsTriangleIntegration.removeAd();
		idle();
		// After removeAd and idle the banner has no parent, so it was detached from the content
		// view.
		assertNull(banner.getParent());
	}
}
