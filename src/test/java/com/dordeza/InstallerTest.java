/*
 * Robolectric tests of InstallerActivity: its start screen, OK starting a download with progress,
 * Cancel and pause, the finished download that writes the game data and starts the game through
 * CustomUnityPlayerProxyActivity, the failure dialog, and the check of the saved installer version
 * on later launches. Each test shows the installer, then downloadFrom swaps its asyncDownload
 * field for a request to a loopback server, so the buttons drive a real HTTP download. State
 * between launches lives in the gameData.apk file and in the _GameDataState and
 * _InstallerAppSettings preferences, where bytesDownloaded -1 marks a finished download.
 */
package com.dordeza;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordeza.androiddevilstrianglefull.DevilsTriangleActivity;
import com.talrador.downloader.AsyncDownloadOperation;
import com.talrador.downloader.Downloader;
import com.talrador.installer.GL10StandIn;
import com.talrador.installer.InstallerBaseActivity;
import com.talrador.installer.StubView;
import com.talrador.unityLauncher.CustomUnityPlayerProxyActivity;
import com.telvator.android.hedtfull.R;
import com.torleRix.installer.InstallerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The installer. Its download URL is a build setting (game.data.url), fixed when the resources are made, so the tests
 * give the activity a download of the same kind from a loopback server on a free port, reporting to the activity's
 * own handler as installerInit's does.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest extends AppTest
{
	/**
	 * The server sends these 20000 bytes as 50 slices of 400, 20 ms apart, about one second in
	 * all, long enough for Cancel and pause to land during the download.
	 */
	private static final byte[] DATA = new byte[20000];
	private InstallerActivity installer;
	/**
	 * When false the response is sent chunked with no length, so the download cannot know its
	 * total size in advance.
	 */
	private boolean sendLength = true;

	/** Starts the installer and plays the GPU step (no GL surface exists here). */
	private void showInstaller()
	{
		installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		idle();
		View stub = ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
		((StubView) stub).getRenderer().onSurfaceCreated(GL10StandIn.create("Adreno (TM) 320", "Qualcomm"), null);
		idle();
	}

	/** Points the installer's download at path on a loopback server that sends DATA in slices, 20 ms apart (chunked unless sendLength). */
	private void downloadFrom(String path) throws Exception
	{
		String base = serve("/", exchange -> {
			// Only /gameData.apk exists; any other path gets 404 with no body (-1), which the
			// failure test relies on, and a length of 0 makes HttpServer send the body chunked.
			boolean found = exchange.getRequestURI().getPath().equals("/gameData.apk");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? (sendLength ? DATA.length : 0) : -1);
			// A write fails once the client cancels and closes the connection; catching it just
			// ends the loop.
			try
			{
				for (int i = 0; found && i < DATA.length; i += 400)
				{
					exchange.getResponseBody().write(DATA, i, 400);
					exchange.getResponseBody().flush();
					Thread.sleep(20);
				}
			}
			catch (Exception closed)
			{
			}
			exchange.close();
		});
		// Replaces the request the activity made during setup, keeping the same local path and a
		// Handler on the activity, so progress and state messages reach the activity as its own
		// download's would.
		ReflectionHelpers.setField(installer, "asyncDownload", Downloader.getInstance().newDownloadRequest(installer,
				base + path, InstallerBaseActivity.GAME_DATA_LOCAL_PATH,
				new Handler(installer)));
	}

	private boolean startScreen()
	{
		return installer.findViewById(R.id.installerBtnOk).getVisibility() == View.VISIBLE
				&& installer.findViewById(R.id.installerProgressBar).getVisibility() == View.GONE
				&& installer.findViewById(R.id.installerBtnCancel).getVisibility() == View.GONE
				&& text(R.id.installerMsgTxtView).equals(installer.getString(R.string.installer_download_allow));
	}

	private String text(int id)
	{
		return ((TextView) installer.findViewById(id)).getText().toString();
	}

	@Test
	public void okDownloadsWithProgressAndCancelReturnsToTheStartScreen() throws Exception
	{
		showInstaller();
		assertTrue(startScreen());
		downloadFrom("/gameData.apk");

		installer.findViewById(R.id.installerBtnOk).performClick();
		ProgressBar bar = installer.findViewById(R.id.installerProgressBar);
		assertEquals(installer.getString(R.string.installer_download_progress), text(R.id.installerMsgTxtView));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar moves only after the first slices arrive on the download thread and are posted
		// to the main looper.
		waitFor(() -> bar.getProgress() > 0);

		// Cancel restores the start screen at once; the download thread reports the cancel later,
		// and the installer stays open.
		installer.findViewById(R.id.installerBtnCancel).performClick();
		assertTrue(startScreen());
		waitFor(() -> logged("Installer", "onDownloadCanceled() called!"));
		assertFalse(installer.isFinishing());
	}

	/** A second launch after the finished download starts the game with no new download. */
	@Test
	public void finishedDownloadStartsTheGameThroughTheProxyNowAndOnTheNextLaunch() throws Exception
	{
		showInstaller();
		downloadFrom("/gameData.apk");

		installer.findViewById(R.id.installerBtnOk).performClick();
		// The installer finishes only after the download completes and the game is started.
		waitFor(installer::isFinishing);

		assertEquals(100, ((ProgressBar) installer.findViewById(R.id.installerProgressBar)).getProgress());
		assertArrayEquals(DATA, Files.readAllBytes(new File(InstallerBaseActivity.GAME_DATA_LOCAL_PATH).toPath()));
		// bytesDownloaded -1 records the completed download for later launches.
		assertEquals(-1, installer.getSharedPreferences("_GameDataState", 0).getLong("bytesDownloaded", 0));
		assertGameStarts(started(installer, CustomUnityPlayerProxyActivity.class));

		// A new installer finds the finished data and finishes at once, starting the proxy without
		// a new download.
		installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		assertTrue(installer.isFinishing());
		assertGameStarts(started(installer, CustomUnityPlayerProxyActivity.class));
	}

	@Test
	public void aDownloadWithoutALengthFinishesAndAPausedOneCanBeCanceled() throws Exception
	{
		showInstaller();
		sendLength = false;
		downloadFrom("/gameData.apk");
		AsyncDownloadOperation download = ReflectionHelpers.getField(installer, "asyncDownload");
		// Paused straight after starting, before most slices have arrived.
		download.startDownload();
		download.pauseDownload();
		waitFor(() -> logged("Installer", "onDownloadPaused() called!"));
		// Cancelling the paused download runs on its own thread and must return within 5 seconds,
		// so it cannot wait forever on the paused transfer.
		Thread cancel = new Thread(download::cancelDownload);
		cancel.start();
		cancel.join(5000);
		assertFalse(cancel.isAlive());
		waitFor(() -> logged("Installer", "onDownloadCanceled() called!"));

		// After the cancel, OK starts a fresh download that completes without a length and writes
		// every byte.
		installer.findViewById(R.id.installerBtnOk).performClick();
		waitFor(installer::isFinishing);
		assertArrayEquals(DATA, Files.readAllBytes(new File(InstallerBaseActivity.GAME_DATA_LOCAL_PATH).toPath()));
	}

	@Test
	public void failedDownloadShowsTheFailureDialogWhoseButtonReturnsToTheStartScreen() throws Exception
	{
		showInstaller();
		// This path gets 404, so the download fails.
		downloadFrom("/missing.apk");

		installer.findViewById(R.id.installerBtnOk).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(installer.getString(R.string.installer_download_failed), shadowOf(dialog).getMessage().toString());
		// The dialog's positive button takes the installer back to the start screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(startScreen());
	}

	/** Finished game data of this version starts the game at once; after an update it is fetched again. */
	@Test
	public void finishedGameDataStartsTheGameOnlyForTheSavedVersion() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Set up as a finished earlier run leaves things: an empty data file, bytesDownloaded -1
		// and saved installer version 1, which this build starts from directly.
		app.openFileOutput("gameData.apk", 0).close();
		app.getSharedPreferences("_GameDataState", 0).edit().putLong("bytesDownloaded", -1).commit();
		app.getSharedPreferences("_InstallerAppSettings", 0).edit().putInt("_installerAppVersion", 1).commit();

		installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		assertTrue(installer.isFinishing());
		assertGameStarts(started(installer, CustomUnityPlayerProxyActivity.class));

		// A different saved version makes the installer delete the data file and reset
		// bytesDownloaded to 0, back at the start screen.
		app.getSharedPreferences("_InstallerAppSettings", 0).edit().putInt("_installerAppVersion", 0).commit();
		showInstaller();
		assertTrue(startScreen());
		assertFalse(app.getFileStreamPath("gameData.apk").exists());
		assertEquals(0, app.getSharedPreferences("_GameDataState", 0).getLong("bytesDownloaded", -1));
	}

	private static void assertGameStarts(CustomUnityPlayerProxyActivity proxy)
	{
		// The proxy finishes itself once it has started DevilsTriangleActivity.
		assertTrue(proxy.isFinishing());
		assertEquals(DevilsTriangleActivity.class.getName(),
				shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
	}
}
