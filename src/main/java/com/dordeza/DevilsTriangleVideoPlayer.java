/*
 * Plays a video stored in an expansion zip in a full-screen activity launched from a Unity game,
 * with timed, fading subtitles drawn over it. The calls go in order:
 * initializeVideoPlayer(activity) and setObbFileLocation, then precacheVideo(name), then
 * playPrecachedVideo with the subtitle arrays, which starts this activity. onCreate builds the
 * MediaPlayer and views, surfaceCreated calls initializeVideoPlayer(), and onPrepared starts
 * playback and a SubtitleDisplayer thread. Nearly all state is static and shared by the activity,
 * the MediaPlayer callbacks and that thread. Completion, a late enough tap, back and a read
 * failure each finish the activity and send VideoPlaybackFinished to Unity.
 */
package com.dordeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.Date;

public class DevilsTriangleVideoPlayer extends Activity
{
	private static final String TAG = "DevilsTriangleVideoPlayer";
	
	/**
	 * onCreate reads the stored value, so this must be called before playPrecachedVideo to take
	 * effect: true gives landscape, false gives reverse landscape.
	 */
	public static void setNextDisplayOrientation(boolean isAutorotate) {if(isAutorotate) { lastTargetVideoRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;}  else {lastTargetVideoRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;}}

	private static int windowWidth;
	private static int windowHeight;
	
	/**
	 * Set in onCreate and cleared on every path that finishes the activity, so the null check
	 * before finishing also makes VideoPlaybackFinished go out once per path.
	 */
	private static DevilsTriangleVideoPlayer curVideoPlayer = null;

	private static SurfaceView videoView;
	private static SurfaceHolder videoHolder;
	private static TextView lastTextView;
	private static MediaPlayer player;
	private static SubtitleDisplayer subtitleDisplayer;
	
	/**
	 * Set by onPrepared; reset by precacheVideo for each new file.
	 */
	private static boolean hasFinishedSettingUp = false;
	/**
	 * Playback starts in onPrepared only when this is already true; surfaceCreated sets it before
	 * it begins preparing.
	 */
	private static boolean hasBeenRequestedToStart = false;
	private static long videoPlaybackStartTime = 0;
	
	private boolean isRunning = false;
	
	/**
	 * Parallel arrays indexed by subtitle step: start time in seconds, hold time in seconds, text,
	 * and an RGB colour whose alpha byte is replaced while fading.
	 */
	private static double[] listOfTimes = null;
	private static double[] listOfDisplayTimes = null;
	private static String[] listOfMessages = null;
	private static long[] colours = null;
	/**
	 * The next step whose start time is still ahead; nextStepToDisplay is the one on screen, -1
	 * before the first.
	 */
	private static int currentStep = 0;
	private static int nextStepToDisplay = -1;
	private static long timeStartedLastAnimation = 0;
	/**
	 * Set on the UI thread when a step's text is shown; the subtitle thread measures fade-in, hold
	 * and fade-out from it.
	 */
	private static long lastFadeStartTime = 0;
	
	private static UnityPlayerActivity initialActivity;

	/**
	 * Also used as the fade-out length.
	 */
	private static final long FADE_IN_TIME = 1000;
	//minimum playback time (ms) before a tap can skip the video
	private static final long MIN_TIME_TO_SKIP = 1000;

	//set by precacheVideo
	private static String lastFileName;

	private static String obbFileLocation = null;
	private static int lastTargetVideoRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	
	/**
	 * Alpha grows linearly over FADE_IN_TIME, e.g. 500 ms gives 255*500/1000 = 127; past 1000 ms
	 * the colour is forced opaque.
	 */
	public static final int setColourForFadeInTime(long totalDisplayTime, long color) //calculate the apropriate color (for an alpha fade) given a total time displayed and inital color
	{
		if(totalDisplayTime > FADE_IN_TIME)
			return (int)(color | 0xFF000000L);
		
		
		long alpha = 255 * totalDisplayTime / FADE_IN_TIME;
		return (int)((alpha << 24) | (color & 0xFFFFFF));
	}

	/**
	 * The inverse ramp: 250 ms into the fade gives 255*750/1000 = 191, and past 1000 ms the alpha
	 * is 0, leaving the text invisible.
	 */
	public static final int setColourForFadeOutTime(long totalDisplayTime, long color) //calculate the apropriate color (for an alpha fade) given a total time displayed and inital color
	{
		if(totalDisplayTime > FADE_IN_TIME)
			return (int)(color & 0xFFFFFF);
		

		long alpha = 255 * (FADE_IN_TIME - totalDisplayTime) / FADE_IN_TIME;
		return (int)((alpha << 24) | (color & 0xFFFFFF));
	}
	
	public static void initializeVideoPlayer(UnityPlayerActivity curActivity)
	{
		// playPrecachedVideo uses this activity to launch the player, so this must run first.
		initialActivity = curActivity;
	}
	
	public static void setObbFileLocation(String newLocation)
	{
		Log.d(TAG, "setObbFileLocation called newLocation = " + newLocation);
		obbFileLocation = newLocation;
	}
	
	public static void precacheVideo(String fileName)
	{
		Log.d(TAG, "precacheVideo called fileName: " + fileName);
		
		// Only records the name; nothing is opened until the surface exists.
		lastFileName = fileName;

		hasFinishedSettingUp = false;
		hasBeenRequestedToStart = false;
	}
	
	/**
	 * Requires player to have been created in onCreate, and obbFileLocation and lastFileName to be
	 * set. When the file or its entry can't be read, the activity is finished and Unity notified.
	 */
	public static void initializeVideoPlayer()
	{	

			try
			{
		        Log.d(TAG, "obbFileLocation = " + obbFileLocation);
				// The expansion file is read as a zip, and the video is an entry under assets/.
				final ZipResourceFile zipResourceFile = new ZipResourceFile(obbFileLocation);
			Log.d(TAG, "zipResourceFile = " + zipResourceFile);
				AssetFileDescriptor afd = zipResourceFile.getAssetFileDescriptor("assets/" + lastFileName);
				if (afd == null) throw new IOException("no stored entry assets/" + lastFileName);
				// The descriptor points into the whole zip file, so the entry's offset and length
				// select just the video bytes.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer keeps its own reference once setDataSource returns, so the
				// descriptor can be closed here.
				afd.close();
				
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					  @Override
					  public void onPrepared(final MediaPlayer mp)
					    {
						  	Log.d(TAG, "MediaPlayer onPrepared called");
					        hasFinishedSettingUp = true;
					        
					        if(hasBeenRequestedToStart)
					        {
					        	//if done, then more work needs to be on the ui thread, so let's do that
					        	curVideoPlayer.runOnUiThread(new Runnable()
							    {
	
									public void run()
									{	
										try
										{
											// Playback begins 200 ms later, and this blocks the UI
											// thread for that time.
											Thread.sleep(200);
										}
										catch (InterruptedException e){} //don't really care
										

										Log.d(TAG, "starting video playback in precacheVide");
										// The time base for the skip delay and for every subtitle
										// step.
										videoPlaybackStartTime = new Date().getTime();
										mp.start();
										// Reads the static subtitle arrays set by
										// playPrecachedVideo, so those must already be in place.
										subtitleDisplayer = new SubtitleDisplayer(); // used for stopping after a previous video is completed
										subtitleDisplayer.start();
										
									}
							    });

					        }
					    }
				});
				
			     player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			     {
			        @Override
			        public boolean onError(MediaPlayer mp, int what, int extra)
			        {
				       Log.d(TAG, "MediaPlayer onError called: what = " + what + ", extra = " + extra);
			           // Returning false makes MediaPlayer call the completion listener, so an
			           // error closes the activity the same way the end of the video does.
			           return false;
			        }
		        });
			     
			     player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			     {
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						Log.d(TAG, "video completed! curVideoPlayer = " + curVideoPlayer);
						
						//if video is playing
						if(curVideoPlayer != null)
						{
							Log.d(TAG, "Calling finish on curVideoPlayer");
							curVideoPlayer.finish();
							curVideoPlayer = null;
					        UnityPlayer.UnitySendMessage("PersistentObjects", "VideoPlaybackFinished", "");
						}
						
					}
			     });
			     
				
				 // Returns at once; onPrepared runs once the data is ready.
				 player.prepareAsync();
			}
			catch (IOException e)
			{
				Log.d(TAG, "ioException encountered: " + e + "\n" + Log.getStackTraceString(e));
				
				//nothing can play, so close the player as completion does
				if(curVideoPlayer != null)
				{
					curVideoPlayer.finish();
					curVideoPlayer = null;
			        UnityPlayer.UnitySendMessage("PersistentObjects", "VideoPlaybackFinished", "");
				}
			}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "DevilsTriangleVideoPlayer onCreate called");
		super.onCreate(savedInstanceState);
		// Taken from lastTargetVideoRotation, set by setNextDisplayOrientation.
		this.setRequestedOrientation (lastTargetVideoRotation);               
		
		curVideoPlayer = this;
		isRunning = true;
		Log.d(TAG, "curVideoPlayer = " + curVideoPlayer);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        
        //make the player
        player = new MediaPlayer();
        hasBeenRequestedToStart = false;
        videoView = new SurfaceView(getWindow().getContext());
        lastTextView = new TextView(getWindow().getContext());
        
        final RelativeLayout layout = new RelativeLayout(getWindow().getContext());
        
        //get window size
        DisplayMetrics metrics = new DisplayMetrics();
        DevilsTriangleVideoPlayer.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        windowWidth = metrics.widthPixels;
        windowHeight = metrics.heightPixels;
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(windowWidth, windowHeight);


        this.addContentView(layout, params);
        
        layout.addView(videoView);
        layout.addView(lastTextView);
        
        int widthValue;
        int heightValue;
        
        // Fits a 4:3 box inside the screen. For 1920x1080, 1080*1.33 = 1436.4 is not above 1920,
        // so the box is 1436x1080; for 800x1280 it is 800 wide and (int)(800/1.33) = 601 high.
        if(windowHeight * 1.33 > windowWidth) //if fourthree height would be off the screen
        {
        	widthValue = windowWidth;
        	heightValue = (int)(windowWidth / 1.33);
        }
        else
        {
        	widthValue = (int)(windowHeight * 1.33); //force a 4:3 aspect ratio
        	heightValue = windowHeight;
        }
        
        //now that the layout is added, lets make some views
        //layoutParam for the video
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(widthValue, heightValue); 
        videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        
        videoView.setLayoutParams(videoParams);
        
        // The subtitle box spans the full height but keeps its text at the bottom, through the
        // gravity set below; on a 1920-wide screen it is 1440 wide.
        RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams((windowWidth * 3) / 4, windowHeight); //allocate 75% of width to subtitle display
        subtitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        lastTextView.setLayoutParams(subtitleParams);
        
        //set style
        lastTextView.setText("");
        lastTextView.setTextColor(Color.WHITE);
        
        if(DevilsTriangleIntegration.isTablet())
	        lastTextView.setTextSize(32);
        else
        	lastTextView.setTextSize(16);
        
        lastTextView.setSingleLine(false);
        lastTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        
        videoHolder = videoView.getHolder();
        videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        videoHolder.addCallback(new SurfaceHolder.Callback(){
    		
        	//set the player to the videoHolder
    		public void surfaceCreated(SurfaceHolder holder) 
    		{
    			Log.d(TAG, "SurfaceView constructed");
    			player.setDisplay(holder);
    			// A surface made again (the app back from the background) only gets the display.
    			if(hasBeenRequestedToStart)
    				return;
		        // Set before preparing so onPrepared, which may fire at any time after this,
		        // starts playback.
		        hasBeenRequestedToStart = true;
		        
		        //now that the video holder is made we can go ahead and initialize the player
		        DevilsTriangleVideoPlayer.initializeVideoPlayer();
    		}
    		
    		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
    		public void surfaceDestroyed(SurfaceHolder holder){}
        });
        
        //tapping the video skips it once MIN_TIME_TO_SKIP has passed
        videoView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "Video Surface Clicked");
				if(player.isPlaying())
				{
					if( new Date().getTime() > videoPlaybackStartTime + MIN_TIME_TO_SKIP)
					{
						// Stopping does not fire the completion listener, so this path finishes
						// the activity and notifies Unity itself.
						player.stop();
						
						//if video is playing
						if(curVideoPlayer != null)
						{
							curVideoPlayer.finish();
							curVideoPlayer = null;
					        UnityPlayer.UnitySendMessage("PersistentObjects", "VideoPlaybackFinished", "");
						}
						
					}
				}
			}
        });
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	   Log.d("OverrideActivity", "DevilsTriangleVideoPlayer onPause called!");
       // Unity gets this on every pause as well as on the finishing paths, so it may arrive more
       // than once per video.
       UnityPlayer.UnitySendMessage("PersistentObjects", "VideoPlaybackFinished", "");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// deletePrecachedVideo checks this to decide whether the activity still needs finishing.
		isRunning = false;
	   Log.d("OverrideActivity", "DevilsTriangleVideoPlayer onStop called!");
       UnityPlayer.UnitySendMessage("PersistentObjects", "VideoPlaybackFinished", "");
	}
	
	public static void playPrecachedVideo(double[] newListOfTimes, double[] newListOfDisplayTimes, String[] newListOfMessages, long[] newColours)
	{		
		//Perpare to do the things
		Log.d(TAG, "playPrecachedVideo called");
		listOfTimes = newListOfTimes;
		listOfDisplayTimes = newListOfDisplayTimes;
		listOfMessages = newListOfMessages;
		colours = newColours;
		
		// Rewinds the subtitle sequence so a new video starts from its first step with nothing
		// shown.
		currentStep = 0;
		nextStepToDisplay = -1;
		timeStartedLastAnimation = 0;
		
		DevilsTriangleIntegration.setSkipNextResumeMessage();
		Log.d(TAG, "creating intent");
		Intent intent = new Intent(initialActivity, DevilsTriangleVideoPlayer.class);
		Log.d(TAG, "setting NO_ANIMATION Flag");
		// No-animation flag plus overridePendingTransition(0, 0) give an instant switch to the
		// player.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		Log.d(TAG, "starting Activity");

		initialActivity.startActivity(intent);
		initialActivity.overridePendingTransition(0, 0);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back acts like a skip but without the minimum play time.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			player.stop();
			
			//if video is playing
			if(curVideoPlayer != null)
			{
				curVideoPlayer.finish();
				curVideoPlayer = null;
		        UnityPlayer.UnitySendMessage("PersistentObjects", "VideoPlaybackFinished", "");
			}
		}
		
		// Every key is reported as handled, so none reaches the default handling, back included.
		return true;
	}
	
	public static void deletePrecachedVideo()
	{
		if(curVideoPlayer != null)
		{
			// Finishing is only needed while the activity has not yet stopped.
			if(curVideoPlayer.isRunning)
			{
				curVideoPlayer.finish();
				curVideoPlayer.overridePendingTransition(0,0);
			}
			curVideoPlayer = null;
		}
		
		if(player != null)
		{
			// Released and nulled, so a later play needs onCreate to build a new player.
			player.release();
			player = null;
		}
		
		if(subtitleDisplayer != null)
		{
			// The thread sees the flag on its next pass, within about 30 ms.
			subtitleDisplayer.shouldStop = true;
			subtitleDisplayer = null;
		}
	}
	
	/**
	 * Polls the clock every 30 ms and posts text and colour changes to the UI thread; it ends when
	 * asked to stop or when it is interrupted.
	 */
	private static class SubtitleDisplayer extends Thread
	{
		public boolean shouldStop = false;
		
		public void run()
		{
			long curProgress;

			
			try
			{
			while(lastTextView != null && !shouldStop)
			{
				curProgress = new Date().getTime() - videoPlaybackStartTime;
				
				// Each pass advances at most one step. With times {2.0, 5.5}, step 0 appears after
				// 2000 ms and step 1 after 5500 ms, whatever fade the earlier one is in.
				if(currentStep < listOfTimes.length && curProgress > listOfTimes[currentStep] * 1000)
				{
					nextStepToDisplay = currentStep;
					currentStep++;
					
					lastTextView.post(new Runnable()
					{
						public void run()
						{
							lastTextView.setText(listOfMessages[nextStepToDisplay] + "\n");
							// Shows the new text with alpha 0, so the fade-in starts from
							// invisible.
							int transparentColour = (int)(colours[nextStepToDisplay] & 0xFFFFFF);
							
							lastTextView.setTextColor(transparentColour);
							
							lastFadeStartTime = new Date().getTime();
						}
					});
				}
				else if(nextStepToDisplay >= 0)
				{
					

					// Phases for a step with hold time 2.0: fade in over 0–1000 ms, hold over
					// 1000–3000 ms, fade out over 3000–4000 ms, then alpha stays 0.
					long totalDisplayTime = (new Date().getTime() - lastFadeStartTime);
					if(totalDisplayTime < FADE_IN_TIME)
					{
						lastTextView.post(new Runnable()
						{
							public void run()
							{
								long totalDisplayTime = new Date().getTime() - lastFadeStartTime;  //Note: you need to recalculate this in the runnable, so it has the current correct value
								lastTextView.setTextColor(setColourForFadeInTime(totalDisplayTime, colours[nextStepToDisplay]));
							}
						});
					}
					else if(totalDisplayTime >= FADE_IN_TIME + listOfDisplayTimes[nextStepToDisplay] * 1000)
					{
						lastTextView.post(new Runnable()
						{
							public void run()
							{
								//move from hold time to fade out time
								long totalDisplayTime = new Date().getTime() - lastFadeStartTime;  //Note: you need to recalculate this in the runnable, so it has the current correct value
								// Subtracting fade-in and hold restarts the clock at 0 for the
								// fade-out ramp.
								lastTextView.setTextColor(setColourForFadeOutTime(totalDisplayTime - FADE_IN_TIME - (long)(listOfDisplayTimes[nextStepToDisplay] * 1000), colours[nextStepToDisplay]));
							}
						});
					}
					else //hold fully visible
					{
						lastTextView.post(new Runnable()
						{
							public void run()
							{
								// Hold keeps the step's colour at full alpha.
								lastTextView.setTextColor((int)((colours[nextStepToDisplay]) | 0xFF000000));
							}
						});
					}
				}
				
				Thread.sleep(30);
			}
			}
			catch(InterruptedException e)
			{
				Log.d(TAG, "exception in SubtitleDisplayer.run = " + e + "\n" + Log.getStackTraceString(e));
			}
		}
	}
}
