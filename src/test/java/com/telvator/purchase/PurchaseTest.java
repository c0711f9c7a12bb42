/*
 * Tests of bfgPurchase's notification flow against a local server, where billing is unsupported,
 * so restores and purchases end in failure notifications. setUp launches the game with a server
 * whose /3/ requests get 404 and whose /iap_notification.php records the request URI. It then
 * registers Observer for the given names and sets up the purchase service. Notifications reach the
 * observer only after idle, so tests check the recorded names after each idle.
 */
package com.telvator.purchase;

import com.dordeza.AppTest;
import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;

import static com.telvator.purchase.bfgPurchase.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest
{
	public static class Observer
	{
		/**
		 * Names in the order the notifications were received.
		 */
		public final List<String> names = new Vector<>();

		public void received(NSNotification notification)
		{
			names.add(notification.getName());
		}
	}

	/**
	 * Written by the server's handler thread and polled by the test thread, hence volatile.
	 */
	volatile String request;
	Observer observer = new Observer();

	/** The game on the stand-in (no startup answer), its purchase service set up, the notifications observed. */
	bfgPurchase setUp(String... names) throws Exception
	{
		String base = serveStandIn();
		server.createContext("/3/", exchange -> {
			// 404 with no body (-1) for every /3/ request, so startup gets no settings to apply.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/iap_notification.php", exchange -> {
			request = exchange.getRequestURI().toString();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		DevilsTriangleActivity game = launchGame("mobile_services_server", base);
		// Each name is bound to the observer's received method, passed by name as a string.
		for (String name : names) NSNotificationCenter.defaultCenter().addObserver(observer, "received", name, null);
		// setupService comes before any other purchase call in these tests.
		sharedInstance().setupService(game);
		return sharedInstance();
	}

	@Test
	public void billingIsUnsupportedSoTheRestoreFails() throws Exception
	{
		bfgPurchase purchase = setUp(NOTIFICATION_RESTORE_FAILED);
		// With billing unsupported startUsingService returns false, and the restore-failed
		// notification is the only one that arrives after idle.
		assertFalse(purchase.startUsingService());
		idle();
		assertEquals(List.of(NOTIFICATION_RESTORE_FAILED), observer.names);
	}

	@Test
	public void purchaseAsksTheUserThenFailsAndNothingIsPaid() throws Exception
	{
		bfgPurchase purchase = setUp(NOTIFICATION_PURCHASE_ASKUSER, NOTIFICATION_PURCHASE_FAILED, NOTIFICATION_PURCHASE_STARTED);
		assertTrue(purchase.beginPurchase());
		idle();
		assertEquals(List.of(NOTIFICATION_PURCHASE_ASKUSER), observer.names);

		// Completing with null yields a failure notification, and nothing is marked as purchased.
		purchase.completePurchase(null);
		idle();
		assertEquals(List.of(NOTIFICATION_PURCHASE_ASKUSER, NOTIFICATION_PURCHASE_FAILED), observer.names);
		assertFalse(purchase.isPurchased());
	}

	@Test
	public void reportedPurchaseIsLoggedAndSentToTheServer() throws Exception
	{
		setUp().reportPurchaseCompletedSuccessfully();
		assertTrue(logged("FlurryAgent", "logEvent purchase_successful"));
		waitFor(() -> request != null);
		// The reported purchase reaches the server as a query that includes id=full_game_unlock.
		assertTrue(request, request.startsWith("/iap_notification.php?") && request.contains("id=full_game_unlock&"));
	}
}
