package com.dordeza;

import android.app.Activity;
import android.os.Looper;

import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the game started as Android starts it, a loopback server, waiting for background work,
 * and the reset of the static state the program keeps between activities (Robolectric keeps it between tests).
 */
public abstract class AppTest
{
	protected HttpServer server;
	protected ActivityController<DevilsTriangleActivity> game;

	/**
	 * Stores settings as a previous run would have left them (the mobile services, unless stored or given,
	 * on a loopback port where nothing listens), then starts the game activity.
	 */
	protected DevilsTriangleActivity launchGame(Object... keysAndValues) throws Exception
	{
		bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
		bfgSettings.initialize();
		if (bfgSettings.get("mobile_services_server") == null) bfgSettings.set("mobile_services_server", noServer());
		for (int i = 0; i < keysAndValues.length; i += 2) bfgSettings.set((String) keysAndValues[i], keysAndValues[i + 1]);
		bfgSettings.write();
		bfgSettings.destroy();
		bfgManager.setBaseContext(null);
		game = Robolectric.buildActivity(DevilsTriangleActivity.class).setup();
		idle();
		return game.get();
	}

	/** Starts a loopback server (stopped after the test) with handler answering below path; returns its base URL. */
	protected String serve(String path, HttpHandler handler) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves the mobile-services stand-in's files (stubs/mobileservices) on 127.0.0.1; returns its base URL. */
	protected String serveStandIn() throws Exception
	{
		return serve("/", exchange -> {
			File file = new File("stubs/mobileservices" + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** A loopback URL where nothing listens (a port just freed): the game run without the stand-in server. */
	protected static String noServer() throws Exception
	{
		java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs posted work until the condition holds (background threads deliver into the main looper). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	protected static boolean logged(String tag, String text)
	{
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	protected static <T extends Activity> T started(Activity from, Class<T> cls)
	{
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@After
	public void resetStatics()
	{
		if (server != null) server.stop(0);
		bfgManager.destroy();
		bfgManager.setBaseContext(null);
		DevilsTriangleVideoPlayer.deletePrecachedVideo();
		for (String flag : new String[] {"justLaunchedDummyActivity", "bfgManagerOnDestoryCalled",
				"callBFGManagerDestroyOnNextPause", "isResumingFromBeingPaused", "skipNextResumeMessage"})
			ReflectionHelpers.setStaticField(DevilsTriangleIntegration.class, flag, false);
		ReflectionHelpers.setStaticField(com.telvator.bfglib.bfgPackageManager.class, "z_sharedInstance", null);
	}
}
