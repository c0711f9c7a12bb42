/*
 * Tests the cut-scene player. Each test launches the game through AppTest, builds or names an obb
 * zip, precaches intro.mp4, plays it with one subtitle and takes the player activity the game
 * started. play() stores the surface and subtitle views in fields that createSurface() and the
 * assertions read, so it must run before them.
 */
package com.dordeza;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video cut-scenes: a stored entry of the obb zip played with subtitles; tap, back and delete end it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends AppTest
{
	/**
	 * The first and second children of the player's content layout, set by play(String).
	 */
	private SurfaceView surface;
	private TextView subtitle;

	/** Precaches assets/intro.mp4 of a new obb zip, plays it with one subtitle from 0.1 s held 0.5 s, starts playback. */
	private DevilsTriangleVideoPlayer play() throws Exception
	{
		// STORED entries need their size and CRC set before putNextEntry; the 1000 zero bytes are
		// written uncompressed as the video data.
		byte[] video = new byte[1000];
		CRC32 crc = new CRC32();
		crc.update(video);
		ZipEntry entry = new ZipEntry("assets/intro.mp4");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(video.length);
		entry.setCrc(crc.getValue());
		File obb = File.createTempFile("main", ".obb");
		// The temporary obb is removed when the JVM exits.
		obb.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
		{
			zip.putNextEntry(entry);
			zip.write(video);
		}
		return play(obb.getPath());
	}

	/** Precaches and plays intro.mp4 of the obb at obbPath, then creates the video surface. */
	private DevilsTriangleVideoPlayer play(String obbPath) throws Exception
	{
		launchGame();
		// Every source reports 5000 ms with no preparation delay, so the player is prepared at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		DevilsTriangleVideoPlayer.setObbFileLocation(obbPath);
		DevilsTriangleVideoPlayer.precacheVideo("intro.mp4");

		// One subtitle: it starts at 0.1 s, lasts 0.5 s, reads "Hello" and has colour 0x00FF00
		// with no alpha byte.
		DevilsTriangleVideoPlayer.playPrecachedVideo(new double[] {0.1}, new double[] {0.5}, new String[] {"Hello"},
				new long[] {0x00FF00});
		DevilsTriangleVideoPlayer player = started(game.get(), DevilsTriangleVideoPlayer.class);
		// Depends on the layout's shape: the first child of content holds the SurfaceView at index
		// 0 and the subtitle at index 1.
		ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		surface = (SurfaceView) layout.getChildAt(0);
		subtitle = (TextView) layout.getChildAt(1);
		createSurface();
		return player;
	}

	private void createSurface()
	{
		// Robolectric creates no real surface, so the first registered callback is called by hand
		// and the looper is then run.
		shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceCreated(surface.getHolder());
		idle();
	}

	private int alpha()
	{
		// The top byte of the ARGB text colour: 0 is transparent and 0xFF is opaque.
		return subtitle.getCurrentTextColor() >>> 24;
	}

	@Test
	public void subtitleFadesInAndOutAndATapAfterASecondEndsTheVideo() throws Exception
	{
		DevilsTriangleVideoPlayer player = play();
		// The shown text carries a trailing line break. An alpha below 0xFF just after it appears
		// means the fade-in has begun.
		waitFor(() -> subtitle.getText().toString().equals("Hello\n"));
		assertTrue(alpha() < 0xFF);

		// A tap before a second has passed does not end the video.
		surface.performClick();
		assertFalse(player.isFinishing());
		waitFor(() -> alpha() == 0xFF);
		waitFor(() -> alpha() == 0);
		// After fading out, the RGB part still equals the colour given to playPrecachedVideo.
		assertEquals(0x00FF00, subtitle.getCurrentTextColor() & 0xFFFFFF);

		// The second tap comes after more than a second, so it finishes the player and reports
		// VideoPlaybackFinished.
		surface.performClick();
		assertTrue(player.isFinishing());
		assertTrue(logged("Unity", "VideoPlaybackFinished"));
	}

	@Test
	public void backEndsTheVideoAtOnce() throws Exception
	{
		DevilsTriangleVideoPlayer player = play();

		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(player.isFinishing());
		assertTrue(logged("Unity", "VideoPlaybackFinished"));
	}

	@Test
	public void aSurfaceMadeAgainAfterTheBackgroundKeepsThePlayerPlaying() throws Exception
	{
		play();
		MediaPlayer mediaPlayer = ReflectionHelpers.getStaticField(DevilsTriangleVideoPlayer.class, "player");
		// EMULATE makes the shadow handle calls in an invalid state as a device would, rather than
		// throwing, so isPlaying shows the real state once the surface is back.
		shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceDestroyed(surface.getHolder());
		createSurface();
		assertTrue(mediaPlayer.isPlaying());
	}

	@Test
	public void aMissingObbEndsThePlayerAndTellsUnity() throws Exception
	{
		// A path to a file that does not exist: the player finishes itself instead of playing.
		DevilsTriangleVideoPlayer player = play(new File("missing.obb").getAbsolutePath());
		assertTrue(player.isFinishing());
		assertTrue(logged("Unity", "VideoPlaybackFinished"));
	}

	@Test
	public void deletePrecachedVideoClosesTheRunningPlayer() throws Exception
	{
		DevilsTriangleVideoPlayer player = play();

		DevilsTriangleVideoPlayer.deletePrecachedVideo();
		assertTrue(player.isFinishing());
	}
}
