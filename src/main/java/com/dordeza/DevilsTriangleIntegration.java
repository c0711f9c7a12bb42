/*
 * Connects a Unity game to the Android platform. The activity passes its lifecycle events on to
 * bfgManager, and its static methods are the entry points the game calls to log analytics events,
 * show ads, rating prompts, web pages and email, and to ask which build flavour is running. Nearly
 * every static method goes through dtiInstance, so none of them may run before onCreate has stored
 * it. On non-Google-Play builds on the device matched by areWeOnKindleFire, the .obb file is moved
 * into the shared obb directory on create and resume, and back to the app's cache directory on
 * pause. skipNextResumeMessage and justLaunchedDummyActivity decide which pause/resume pairs move
 * the file and which ones reach bfgManager.resume.
 */
package com.dordeza;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameReporting;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.mobileapptracker.MobileAppTracker;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

public class DevilsTriangleIntegration extends UnityPlayerActivity {

	/**
	 * Set from getPackageName() in onCreate. Until then it is empty, so isGooglePlayApp returns
	 * true and isFreeVersion returns false.
	 */
	private static String ourPackageName = "";
	/**
	 * Created in onCreate. The tracking methods below call trackAction on it directly, so they
	 * need onCreate to have run first.
	 */
	public static MobileAppTracker mobileAppTracker = null;

	/**
	 * True from the moment onResume launches DummyResumeActivity until the next onResume. While it
	 * is true, onPause leaves the obb file in the obb directory.
	 */
	private static boolean justLaunchedDummyActivity = false;
	/**
	 * Guard shared by onDestroy and shutDownBFGLib, so bfgManager.destroy runs at most once,
	 * whichever path reaches it first.
	 */
	private static boolean bfgManagerOnDestoryCalled = false;
	/**
	 * Set by closeAllActivities and consumed by the next onPause, which then calls shutDownBFGLib.
	 */
	private static boolean callBFGManagerDestroyOnNextPause = false;

	/**
	 * Set on every onPause and never cleared in this class. So from the first pause on, each
	 * onResume on the matched device, with the dashboard setting above zero, takes the
	 * dummy-activity path.
	 */
	public static boolean isResumingFromBeingPaused = false;

	
	// Get a handle of the UnityPlayerActivity instance for later
    private static DevilsTriangleIntegration dtiInstance;	
    
    
    /**
     * Set just before this activity hands the screen to another one (web browser, more games,
     * newsletter, email chooser). onPause then keeps the obb file where it is, and the next
     * onResume clears the flag instead of calling bfgManager.resume.
     */
    public static boolean skipNextResumeMessage;
    
    
    private static final String TAG = "DevilsTriangleIntegration";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate called");

    	Log.d(TAG, "Device Name: " + Build.MODEL);


    	// Window features must be requested before any content is added, so this call has to come
    	// ahead of super.onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);		
		
	    // Keep a static handle to this activity
		dtiInstance = this;
		ourPackageName = getPackageName();

		// if we are an Amazon version then we need to move the obb file into the proper place
		if (!isGooglePlayApp() && areWeOnKindleFire()) {
			Log.d(TAG, "moving obb file to obb directory");
			
			// Directories are created first so the rename in moveObbFileToObbDirectory has a
			// target, and files left by older version codes are deleted before the current one is
			// moved.
			checkAllObbDirectoriesExist();
			cleanUpOldVersionsObbFiles();
			moveObbFileToObbDirectory();
		}
		
		
		// The obb move above runs before super.onCreate, so on the matched device the file is
		// already in the obb directory when the Unity player starts up.
		super.onCreate(savedInstanceState);
		
		bfgManager.initializeWithActivity(this,savedInstanceState);
		bfgManager.activityCreated(this);
		// The observer method is named here by string, so renaming gdnMainMenuButtonPressed below
		// means changing this string too.
		NSNotificationCenter.defaultCenter().addObserver(this, "gdnMainMenuButtonPressed", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		
		// Initialize Video Player
		DevilsTriangleVideoPlayer.initializeVideoPlayer(this);
		
		
		// Initialize the HasOffers PAT Tracker
		mobileAppTracker = new MobileAppTracker(getBaseContext());
		// Automatically detect and send install
		mobileAppTracker.trackInstall();
	}
	

	
	@Override
	protected void onStart() {
		super.onStart();
    	Log.d(TAG, "onStart called");

	}
	
    @Override
	protected void onPause() {
    	Log.d(TAG, "onPause called on Activity");
        // Let bfgManager know we have paused
        bfgManager.pause(this.getClass());

		// closeAllActivities asks for the library to be shut down on this pause
		if (callBFGManagerDestroyOnNextPause) {
			// The flag is cleared before shutting down, so a later pause does not repeat the
			// request; shutDownBFGLib is also guarded by bfgManagerOnDestoryCalled.
			callBFGManagerDestroyOnNextPause = false;
			shutDownBFGLib();
		}
      
    	// if we are an Amazon version and the obb file is currently in the Obb
		// Directory then we need to move the obb file back into our data directory
		if (!isGooglePlayApp() && !skipNextResumeMessage && !justLaunchedDummyActivity && areWeOnKindleFire()) {
			// Skipped while skipNextResumeMessage or justLaunchedDummyActivity is set, so the file
			// stays in the obb directory while the game only hands off to one of its own screens
			// or to the dummy activity.
			Log.d(TAG, "moving obb file to data directory");
			moveObbFileToDataDirector();
		}
		
		// Read by onResume to tell a resume that follows a pause apart from the first resume after
		// onCreate.
		isResumingFromBeingPaused = true;
		
		super.onPause();

	}
	

	
	@Override
	protected void onStop() {
    	Log.d(TAG, "onStop called");
		super.onStop();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean handled = false;
    	
        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_BACK:
            	// Forwards the back key to the Unity object "PersistentObjects" with an empty
            	// argument and reports it as handled, so the system does not run its own back
            	// action. super.onKeyDown is never called, so every other key returns false.
            	UnityPlayer.UnitySendMessage("PersistentObjects", "BackButtonPressed", "");
            	handled = true;
            	break;
            default:
            	break;
        }
        
        return handled;
    }	
	
	public static boolean isTablet() 
	{
		// The size bits of screenLayout are isolated with SCREENLAYOUT_SIZE_MASK. Large and xlarge
		// screens count as tablets; small and normal screens do not.
		boolean  isXLarge   =  (dtiInstance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean  isLarge   =  (dtiInstance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_LARGE;

				
		return (isXLarge || isLarge);
	}
	

	
	public static String getExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory().toString();
	}
	
	public static String getOurPackageName()
	{
		// Reads the live activity rather than the ourPackageName field, so it needs dtiInstance to
		// be set.
		return dtiInstance.getPackageName();
	}
	
	
	public static int getOurBundleVersionCode()
	{
		// Stays 0 if the package lookup throws. Obb file names then use version 0, and
		// cleanUpOldVersionsObbFiles checks no versions at all.
		int result = 0;
		
		try {
			result = dtiInstance.getPackageManager().getPackageInfo(dtiInstance.getPackageName(), 0).versionCode;			
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Exception while getting bundle version code: " + e + "\n" + Log.getStackTraceString(e));
		}
		
		return result;
	}
	
	public static String getOurDownloadBaseURL()
	{
		// Comes from bfgSettings, falling back to the built-in default when the key is missing;
		// getOurExpectedFileSize works the same way.
		return bfgSettings.getString("baseDownloadURL", "http://downloads.example/public/");
	}
	
	public static long getOurExpectedFileSize()
	{
		return bfgSettings.getLong("expectedFileSize", 955585533);
	}

	
	public static void setSkipNextResumeMessage()
	{
		Log.d(TAG, "setSkipNextResumeMessage called");
		skipNextResumeMessage = true;
	}

    public static boolean areWeOnKindleFire() {
		// Exact, case-sensitive match on Build.MODEL; every other model returns false.
		return "Kindle Fire".equals(Build.MODEL);
	}

	   
    @Override
	protected void onResume() {
		super.onResume();
    	Log.d(TAG, "onResume called");

		if (!isGooglePlayApp() && areWeOnKindleFire()) {
			Log.d(TAG, "moving obb file to obb directory");
			
			// Runs on every resume of a non-Google-Play build on the matched device. If no copy is
			// in the data directory, the call only logs.
			moveObbFileToObbDirectory();
		}
		
    	// On a Kindle Fire with the dashboard enabled, a resume after a pause first goes
    	// through the dummy activity before bfgManager is told about the resume
    	if (skipNextResumeMessage) {
    		
    		// Consumes the flag set by showWebBrowser, showMoreGames, openEmailClient and the
    		// others, so returning from that screen does not call bfgManager.resume.
    		skipNextResumeMessage = false;
    	} else {
    		Log.d(TAG, "getting to dummy activity block");	
    		Log.d(TAG, "we are on a kindle fire: " + "Kindle Fire".equals(Build.MODEL));
    		
			// All three conditions are needed: the dashboard setting above 0 (the default 0 turns
			// this path off), the matched device, and an earlier pause. Example: with the setting
			// at 3, the first onResume launches DummyResumeActivity and sets the flag. When that
			// activity returns, the second onResume clears the flag and calls bfgManager.resume.
			if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0 && areWeOnKindleFire() && isResumingFromBeingPaused) {
				if (!justLaunchedDummyActivity) {
					Log.d(TAG, "Launching Dummy Activity");
					justLaunchedDummyActivity = true;
					Intent intent = new Intent(dtiInstance, DummyResumeActivity.class);
					dtiInstance.startActivity(intent); 
				} else {
					justLaunchedDummyActivity = false;
			        bfgManager.resume(this.getClass());
				}
			} else {
		        // In every other case bfgManager.resume is called directly.
		        bfgManager.resume(this.getClass());
			}
    	}	

	}

	@Override
	protected void onDestroy() {
    	Log.d(TAG, "onDestroy called");
		
		// If closeAllActivities already led to a shutdown on pause, the guard keeps destroy from
		// running a second time here.
		if (!bfgManagerOnDestoryCalled) {
			bfgManagerOnDestoryCalled = true;
			bfgManager.destroy();			
		}
    	
		super.onDestroy();
	}
	   
	public static void showAd() {
		// send showAd message to flurry
		Log.d(TAG, "ads shown being sent to flurry");
		bfgReporting.sharedInstance().logEvent("ads shown");
		
		// The event is logged on the caller's thread, while bfgManager.startAds is posted to the
		// UI thread with runOnUiThread.
		dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
				bfgManager.startAds(1);				
			}
		});
	}
	   
	public static void removeAd() {
		// send removeAd message to flurry
		Log.d(TAG, "ads removed sent to flurry");
		bfgReporting.sharedInstance().logEvent("ads removed");
	
		// Mirrors showAd: the event is logged at once, and stopAds is posted to the UI thread.
		dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
				bfgManager.stopAds();				
			}
		});	
	}
	      	
    public static void significantEventHappened() {
    
    	Log.d(TAG, "significantEventHappened called");
    	dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
		    	// The check runs inside the posted runnable, so the rating settings are read when
		    	// it runs, not when the method is called. Once the player has rated or declined,
		    	// neither the event nor the prompt is sent.
		    	if (!shouldSkipRating()) {
			    	// send significantEventHappened message to flurry
			    	Log.d(TAG, "in game progress based rating sent to flurry");
					bfgReporting.sharedInstance().logEvent("in game progress based rating");
					bfgRating.userDidSignificantEvent(true);
		    	}
			}
		});
    }
    
    public static void showRatePopupNow()
    {    	
    	Log.d(TAG, "showRatePopupNow called");
    	dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
		    	if (!shouldSkipRating()) {
			    	// send showRatePopupNow message to flurry
			    	Log.d(TAG, "in game timed rate pop up sent to flurry");
					bfgReporting.sharedInstance().logEvent("in game timed rate pop up");

			    	// immediateTrigger gets the activity itself, which is why this path needs
			    	// dtiInstance beyond posting the runnable.
			    	bfgRating.immediateTrigger(dtiInstance);
		    	}
			}
		});
    }

    public static void mainMenuShownEvent()
    {
		// send mainMenuShownEvent message to flurry
		Log.d(TAG, "main menu shown sent to flurry");
		bfgReporting.sharedInstance().logEvent("main menu shown");
    }
    
    public static boolean hasRated()
    {	
    	// The log re-reads the same setting that is returned. Both reads use the key directly with
    	// default false, and hasDeclinedToRate does the same for its key.
    	Log.d(TAG, "bfgSettings.getBoolean(bfgRating.kbfgRatingRatedCurrentVersion, false); = " + bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false));
    	
    	return bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false);
    }
    
    public static boolean hasDeclinedToRate()
    {	
    	Log.d(TAG, "bfgSettings.getBoolean(bfgRating.kbfgRatingDeclinedToRate, false); = " + bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false));
    	
    	return bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false);
    }
   
    public static boolean shouldSkipRating()
    {
		// True if either flag is set. Both default to false, so with no stored value the result is
		// false.
		return (hasRated() || hasDeclinedToRate());
    }
    
    public static void mainMenuRateRequested()
    {
    	Log.d(TAG, "mainMenuRateRequested called");
    	dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
					
		    	// Unlike significantEventHappened and showRatePopupNow, this does not check
		    	// shouldSkipRating, so an explicit menu request always reaches
		    	// bfgRating.rateAppNow.
		    	bfgRating.rateAppNow();
			}
		});
    }
    
    public static void mainMenuRateOpened()
    {
		// send mainMenuRateOpened message to flurry
		Log.d(TAG, "MainMenuRate tapped sent to flurry");
		bfgReporting.sharedInstance().logEvent("MainMenuRate tapped");
		
        // Reported both as a bfgReporting event and as a MobileAppTracker action, so it needs
        // onCreate to have created the tracker.
        mobileAppTracker.trackAction("MainMenuRate tapped" );
    }
    
    public static void reportPurchaseSuccessful()
    {
    	Log.d(TAG, "reportPurchaseSuccessful called");
    	dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
		
				bfgGameReporting.sharedInstance().logPurchaseSuccessful();
				// send reportPurchaseSuccessful message to flurry
				Log.d(TAG, "purchase success sent to flurry");
				bfgReporting.sharedInstance().logEvent("purchase success");
				
		        // Defaults to null when the setting is absent, and the value is passed as it is to
		        // trackAction.
		        String hasOffersPurchaseEventID = bfgSettings.getString("HasOffersPurchaseEventID", null);
		        
		        Log.d(TAG, "hasOffersPurchaseEventID = " + hasOffersPurchaseEventID);
		        
		        mobileAppTracker.trackAction(hasOffersPurchaseEventID);

				// send reportPurchaseSuccessful message to flurry
				Log.d(TAG, "fullGameUnlockSuccess sent to flurry");

				Hashtable<String, String> params = new Hashtable<String, String>();
				// The purchase time is sent as Date.toString text in the device's default time
				// zone.
				params.put("purchaseDate", (new Date()).toString());

				bfgReporting.sharedInstance().logEvent("fullGameUnlockSuccess", params);
			}
		});
		        
    }

	private static void setObbFileLocation(String newLocation)
	{
		Log.d(TAG, "setObbFileLocation called newLocation = " + newLocation);
		DevilsTriangleVideoPlayer.setObbFileLocation(newLocation);		
	}
    
    public static void logOptionsShown()
    {
    	// send logOptionsShown message to flurry
		Log.d(TAG, "options shown sent to flurry");
		bfgGameReporting.sharedInstance().logOptionsShown();
		bfgReporting.sharedInstance().logEvent("options shown");
    }
    
    public static void logPurchaseMainMenuShown()
    {
    	// send logPurchaseMainMenuShown message to flurry
		Log.d(TAG, "purchase Main Menu Shown sent to flurry");
		bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
		bfgReporting.sharedInstance().logEvent("purchase Main Menu Shown");
    }

	public static void logPurchasePayWallClosed()
	{
    	// send logPurchasePayWallClosed message to flurry
		Log.d(TAG, "pay wall closed sent to flurry");
		bfgReporting.sharedInstance().logEvent("pay wall closed");
	}
	
	public static void logPurchasePayWallShown() {
		// send logPurchasePayWallShown message to flurry
		Log.d(TAG, "main paywall opened sent to flurry");
		bfgGameReporting.sharedInstance().logPurchasePayWallShown("main paywall");
		bfgReporting.sharedInstance().logEvent("main paywall opened");
		
		mobileAppTracker.trackAction("Paywall seen" );
	}
	
	public static void paywallBuyButtonPressed() {
		// send purchaseButtonPressed message to flurry
		Log.d(TAG, "paywall buy button pressed sent to flurry");
		// The three paywall buttons report fixed indices: 0 for buy, 1 for restore and 2 for
		// later.
		bfgGameReporting.sharedInstance().logIAPButtonTapped(0);
		bfgReporting.sharedInstance().logEvent("paywall buy button pressed");
		
		mobileAppTracker.trackAction("paywall purchase button tapped" );
	}

	public static void paywallRestoreButtonPressed() {
		// send restoreButtonPressed message to flurry
		Log.d(TAG, "paywall restore button pressed sent to flurry");
		bfgGameReporting.sharedInstance().logIAPButtonTapped(1);
		bfgReporting.sharedInstance().logEvent("paywall restore button pressed");
		
		mobileAppTracker.trackAction("already purchased tapped" );
	}

	public static void paywallLaterButtonPressed() {
		// send related message to flurry
		Log.d(TAG, "paywall later button pressed sent to flurry");
		bfgGameReporting.sharedInstance().logIAPButtonTapped(2);
		bfgReporting.sharedInstance().logEvent("paywall later button pressed");
		
		mobileAppTracker.trackAction("paywall closed" );
	}

	public static void mainMenuRateCancelledEvent() {
		// send related message to flurry
		Log.d(TAG, "rate main menu canceled sent to flurry");
		bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
		bfgReporting.sharedInstance().logEvent("rate main menu canceled");
	}

	public static void sceneStartEvent(String sceneID) {
		// send related message to flurry
		Log.d(TAG, "scene loaded, sceneID = " + sceneID + ", sent to flurry");
		// The same sceneID goes to logLevelStart and, under the "sceneID" key, to the analytics
		// event; sceneEndEvent mirrors this so that starts and ends pair up.
		bfgGameReporting.sharedInstance().logLevelStart(sceneID);
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("sceneID", sceneID);

		bfgReporting.sharedInstance().logEvent("scene loaded", params);
	}

	public static void sceneEndEvent(String sceneID) {
		// send related message to flurry
		Log.d(TAG, "scene left, sceneID = " + sceneID + ", sent to flurry");
		bfgGameReporting.sharedInstance().logLevelFinished(sceneID);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("sceneID", sceneID);

		bfgReporting.sharedInstance().logEvent("scene left", params);
	}

	public static void chapterStartEvent(int chapterID) {
		// send related message to flurry
		Log.d(TAG, "chapter started, chapter = " + chapterID + ", sent to flurry");
		// Chapter numbers become level names. Example: chapterID 5 gives "chapter 5" for the level
		// start, and "5" as the "chapter" parameter; chapterEndEvent builds the same name so start
		// and finish match.
		bfgGameReporting.sharedInstance().logLevelStart("chapter " + chapterID);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("chapter", chapterID + "");

		bfgReporting.sharedInstance().logEvent("chapter started", params);
	}

	public static void chapterEndEvent(int chapterID) {
		// send related message to flurry
		Log.d(TAG, "chapter ended, chapter = " + chapterID + ", sent to flurry");
		bfgGameReporting.sharedInstance().logLevelFinished("chapter " + chapterID);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("chapter", chapterID + "");

		bfgReporting.sharedInstance().logEvent("chapter ended", params);
	}

	public static void miniGameStartedEvent(String miniGameName) {
		// send related message to flurry
		Log.d(TAG, "mini game started, miniGameName = " + miniGameName + ", sent to flury");
		// The mini-game name goes unchanged both to the game-reporting call and into the
		// "miniGameName" parameter; the completed and skipped variants follow the same pattern.
		bfgGameReporting.sharedInstance().logMiniGameStart(miniGameName);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("miniGameName", miniGameName);

		bfgReporting.sharedInstance().logEvent("mini game started", params);
	}

	public static void miniGameCompletedEvent(String miniGameName) {
		// send related message to flurry
		Log.d(TAG, "mini game complete, miniGameName = " + miniGameName + ", sent to flurry");
		bfgGameReporting.sharedInstance().logMiniGameFinished(miniGameName);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("miniGameName", miniGameName);

		bfgReporting.sharedInstance().logEvent("mini game complete", params);
	}

	public static void miniGameSkippedEvent(String miniGameName) {
		// send related message to flurry
		Log.d(TAG, "mini game skipped, miniGameName = " + miniGameName + ", sent to flurry");
		bfgGameReporting.sharedInstance().logMiniGameSkipped(miniGameName);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("miniGameName", miniGameName);

		bfgReporting.sharedInstance().logEvent("mini game skipped", params);
	}

	public static void gameCompletedEvent() {
		// send related message to flurry
		Log.d(TAG, "game complete sent to flurry");
		bfgGameReporting.sharedInstance().logGameCompleted();
		bfgReporting.sharedInstance().logEvent("game complete");
	}

	public static void achievementGainedEvent(String achievementID) {
		// send related message to flurry
		Log.d(TAG, "achievement gained, achievementID = " + achievementID + ", sent to flurry");
		// Example: ID "first_win" is reported as "Achievement: first_win" to game reporting, while
		// the event parameter keeps the plain ID.
		bfgGameReporting.sharedInstance().logAchievementEarned("Achievement: " + achievementID);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("achievementID", achievementID);

		bfgReporting.sharedInstance().logEvent("achievement gained", params);
	}

	public static void errantTouchesEvent(int numberOfTouches, String sceneID) {
		// send related message to flurry
		Log.d(TAG, "errantTouchesEvent, numberOfTouches = " + numberOfTouches + ", sceneID = " + sceneID + ", sent to flurry");

		Hashtable params = new Hashtable<String, String>();
		// Numbers are turned into strings by concatenation, e.g. 7 becomes "7", because the
		// parameter table holds strings.
		params.put("numberOfTouches", numberOfTouches + "");
		params.put("sceneID", sceneID);
		bfgReporting.sharedInstance().logEvent("errantTouchesEvent", params);
	}

	public static void hintUsedEvent(int numberOfHintsUsed) {
		// send related message to flurry
		Log.d(TAG, "hintUsedEvent, numberOfHintsUsed = " + numberOfHintsUsed + ", sent to flurry");

		Hashtable params = new Hashtable<String, String>();
		params.put("numberOfHintsUsed", numberOfHintsUsed + "");
		bfgReporting.sharedInstance().logEvent("hintUsedEvent", params);
	}
	
	/**
	 * The four soft-upsell methods only log a bfgReporting event, with no game-reporting or
	 * tracker call.
	 */
	public static void softUpSellMenuShown() {
		// send related message to flurry
		Log.d(TAG, "Soft Pay Wall Shown sent to flurry");
		bfgReporting.sharedInstance().logEvent("Soft Pay Wall Shown");
	}

	public static void softUpSellMenuPurchaseCanceled() {
		// send related message to flurry
		Log.d(TAG, "Soft Pay Wall Purchase Canceled sent to flurry");
		bfgReporting.sharedInstance().logEvent("Soft Pay Wall Purchase Canceled");
	}
	
	public static void softUpSellMenuPurchaseAttempted() {
		// send related message to flurry
		Log.d(TAG, "Soft Pay Wall Purchase Attempted sent to flurry");
		bfgReporting.sharedInstance().logEvent("Soft Pay Wall Purchase Attempted");
	}
	
	
	public static void softUpSellMenuPurchaseSuccessful() {
		// send related message to flurry
		Log.d(TAG, "Soft Pay Wall Purchase Successful sent to flurry");
		bfgReporting.sharedInstance().logEvent("Soft Pay Wall Purchase Successful");
	}
	
	public static void logTellAFriendTapped() {
		// send related message to flurry
		Log.d(TAG, "tell a friend tapped sent to flurry");
		bfgGameReporting.sharedInstance().logTellAFriendTapped();
		bfgReporting.sharedInstance().logEvent("tell a friend tapped");
	}

	public static void showMoreGames()
	{
		// The more-games screen opens later on the UI thread, while the tracking call, the flag
		// and the event below run right away on the calling thread.
		dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
		
				bfgManager.sharedInstance().showMoreGames();
			}
		});

    	mobileAppTracker.trackAction("showMoreGames Opened" );    
    	
		// send related message to flurry
		Log.d(TAG, "More Games Opened sent to flurry");
		// Set so that the pause and resume caused by the more-games screen neither move the obb
		// file nor call bfgManager.resume.
		skipNextResumeMessage = true;
		bfgReporting.sharedInstance().logEvent("More Games Opened");
	}

	public static void showSupport(String languageCode)
	{
		// Google Play builds choose a help page by case-insensitive language code: FR, DE and ES
		// each get their own page, while NL, JP and any other code share one. Other builds get one
		// page whatever the language and never read languageCode, so only there may it be null.
		if (isGooglePlayApp()) {
			if (languageCode.equalsIgnoreCase("FR")) {
				showWebBrowser("http://www.telvator.com/help/index.html?rn=1813");
			} else if (languageCode.equalsIgnoreCase("DE")) {
				showWebBrowser("http://www.telvator.com/help/index.html?rn=1814");
			} else if (languageCode.equalsIgnoreCase("ES")) {
				showWebBrowser("http://www.telvator.com/help/index.html?rn=1815");
			} else if (languageCode.equalsIgnoreCase("NL")) {
				showWebBrowser("http://www.telvator.com/help/index.html?rn=1801");
			} else if (languageCode.equalsIgnoreCase("JP")) {
				showWebBrowser("http://www.telvator.com/help/index.html?rn=1801");
			} else {
				showWebBrowser("http://www.telvator.com/help/index.html?rn=1801");
			}
		} else {
			showWebBrowser("http://telvator.custhelp.com/app/answers/detail/a_id/1873");		
		}

	}

	public static void showPrivacyPolicy()
	{
		showWebBrowser("http://www.telvator.com/company/privacy.html");
	}

	public static void showTermsOfUse()
	{
		showWebBrowser("http://www.telvator.com/company/terms.html");
	}
	
	
	private static void showWebBrowser(final String urlToGoTo)
	{
		// Set before the browser is posted, so it is already true when the browser's appearance
		// triggers onPause.
		skipNextResumeMessage = true;
		dtiInstance.runOnUiThread(new Runnable() {
			public void run() {
				bfgManager.sharedInstance().showWebBrowser(urlToGoTo);
			}
		});
	}

	public static boolean isGooglePlayApp()
	{
		// A package name containing the lowercase substring "amazon" marks a non-Google-Play
		// build; the match is case-sensitive. Before onCreate the field is empty and the result is
		// true.
		boolean isFromGooglePlay = (ourPackageName.indexOf("amazon") == -1);
		
		return isFromGooglePlay;
	}
	
	public static boolean isFreeVersion()
	{
		// A package name containing the lowercase substring "free" marks the free build.
		// isPremiumVersion is its negation, so every other build counts as premium.
		boolean isFreeVersion = (ourPackageName.indexOf("free") >= 0);
		
		return isFreeVersion;
	}
	
	public static boolean isPremiumVersion()
	{
		return !isFreeVersion();
	}
	
	public static boolean hasSentNewsletter()
	{
		return bfgSplash.getNewsletterSent();
	}
	
	public static void openISplashNewsletter()
	{
		// Set before the newsletter is shown, so the pause it causes keeps the obb file in place
		// and the following resume is not sent to bfgManager.
		skipNextResumeMessage = true;
		bfgSplash.displayNewsletter(dtiInstance);
    	Log.d(TAG, "iSplash tapped sent to flurry");
        mobileAppTracker.trackAction("iSplash tapped" );    	
		bfgReporting.sharedInstance().logEvent("iSplash tapped");   
	}
	
	public static void openEmailClient(String toField, String subject, String body, boolean isHTML)
	{		
		skipNextResumeMessage = true;
		Log.d(TAG, "openEmailClient called: toField = " + toField + ", subject = " + subject + ", body = " + body + ", isHTML = " + isHTML);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		
		// An HTML body is turned into styled text by Html.fromHtml; otherwise the raw string is
		// sent.
		if (isHTML) {
			intent.setType("text/html");
	    	intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
		} else {
			intent.setType("plain/text");
	    	intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		}
    	
    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	
    	// EXTRA_EMAIL takes an array, and here it holds the single recipient.
    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { toField });
    	try {
    	    // A chooser lets the user pick an app. If none can handle the intent,
    	    // ActivityNotFoundException is caught and a short toast is shown instead.
    	    dtiInstance.startActivity(Intent.createChooser(intent, "Send mail..."));
    	} catch (ActivityNotFoundException ex) {
    	    Toast.makeText(dtiInstance, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
    	}

	}
	
	public static String getURLForOurApp()
	{
		// Returns an empty string when the setting is missing.
		return bfgSettings.getString("tellAFriendURL", "");
	}
	
	public static void resetAmazonGameCircleAchievements()
	{
		Log.d(TAG, "resetAmazonGameCircleAchievements called");
		
    	AmazonGames amazonGames = AmazonGamesClient.getInstance();
		
		Log.d(TAG, "agClient = " + amazonGames);

    	AchievementsClient achievementsClient = amazonGames.getAchievementsClient();
		
		Log.d(TAG, "achievementsClient = " + achievementsClient);
		
		// The reset runs asynchronously: the callback only logs success or the error, and the log
		// line at the end runs as soon as the request is issued, before any result arrives.
		AGResponseHandle<RequestResponse> rh = achievementsClient.resetAchievements("");
		
		rh.setCallback(new AGResponseCallback<RequestResponse>() {

			@Override
			public void onComplete(RequestResponse result) {
				
				Log.d(TAG, "result = " + result);
				
				if (result.isError()) {
					Log.d(TAG, "Error received = " + result.getError());
				} else {
					Log.d(TAG, "ResetAchievements finished successfully");
				}
			}			
		});
		

		Log.d(TAG, "resetAchievements called successfully");		
	}
	
	public void gdnMainMenuButtonPressed(NSNotification note)
	{
		// Called through the NSNotificationCenter observer registered in onCreate. It forwards the
		// press to the Unity object "PersistentObjects" with an empty argument and ignores the
		// notification itself.
		UnityPlayer.UnitySendMessage("PersistentObjects", "GDNMainMenuButtonPressed", "");		
	}
	
	public static void closeAllActivities()
	{
		Log.d(TAG, "closeAllActivities called");
		// Only sets the flag; the library is shut down in the next onPause, after
		// bfgManager.closeAllActivities has been asked to close its screens.
		callBFGManagerDestroyOnNextPause = true;
		bfgManager.closeAllActivities();
	}
	
	public static void shutDownBFGLib()
	{
		// Same once-only guard as onDestroy, so a later onDestroy skips bfgManager.destroy.
		if (!bfgManagerOnDestoryCalled) {
			bfgManagerOnDestoryCalled = true;
			bfgManager.destroy();			
		}		
	}
	
	private static String getOurObbFileName()
    {    	return getObbFileNameForVersion(getOurBundleVersionCode());
    }
    
    private static String getObbFileNameForVersion(int version)
    {
    	// Example: version 12 and package com.dordeza.game give "main.12.com.dordeza.game.obb".
    	return "main." + version + "." + getOurPackageName() + ".obb";
    }
    
    private static String getDataDirectoryObbFileNameForVersion(int version)
    {
    	// Example: <external
    	// storage>/Android/data/com.dordeza.game/cache/main.12.com.dordeza.game.obb, the location
    	// the file is moved back to on pause.
    	return getExternalStorageDirectory() + "/" + "Android/data/" + getOurPackageName()
    			+ "/cache/" + getObbFileNameForVersion(version);
    }    
    
    private static String getDataDirectoryObbFileName()
    {
    	return getDataDirectoryObbFileNameForVersion(getOurBundleVersionCode());
    }
    
    private static String getObbDirectoryObbFileNameForVersion(int version)
    {
    	// Example: <external storage>/Android/obb/com.dordeza.game/main.12.com.dordeza.game.obb,
    	// the location used while the activity is in the foreground.
    	return getExternalStorageDirectory() + "/" + "Android/obb/" + getOurPackageName() + "/" + getObbFileNameForVersion(version);
    }
    
    private static String getObbDirectoryObbFileName()
    {
    	
    	return getObbDirectoryObbFileNameForVersion(getOurBundleVersionCode());
    }
    
    private static void cleanUpOldVersionsObbFiles()
    {
    	// Covers versions 0 up to one below the current code in both directories. Example: current
    	// version 3 checks 0, 1 and 2, and never touches the current file; version code 0 runs no
    	// iterations. A failed delete is only logged.
    	for (int version = 0; version <= getOurBundleVersionCode() - 1; version++) {
    		File oldDataObbFile = new File(getDataDirectoryObbFileNameForVersion(version));
    		
    		if (oldDataObbFile.exists()) {
    			Log.d(TAG, "found old obb file in data directory for version: " + version);
    			Boolean result = oldDataObbFile.delete();
    			Log.d(TAG, "deletion success = " + result);
    		}
    		
    		File oldObbDirectoryObbFile = new File(getObbDirectoryObbFileNameForVersion(version));
    		
    		if (oldObbDirectoryObbFile.exists()) {
    			Log.d(TAG, "found old obb file in obb directory for version " + version);
    			Boolean result = oldObbDirectoryObbFile.delete();
    			Log.d(TAG, "deletion success = " + result);

    		}
    	}
    }
    
    private static void checkAllObbDirectoriesExist()
    {
    	Log.d(TAG, "checking that directories exist: ");
    	
    	// mkdirs also creates any missing parent directories. A failure is only logged, and the
    	// later rename then has no target directory.
    	File obbDir = new File(getExternalStorageDirectory() + "/" + "Android/obb/" + getOurPackageName());
    	
    	if (!obbDir.exists()) {
    		Log.d(TAG, "obb directory does not exist, generating one");
    		Boolean result = obbDir.mkdirs();
    		Log.d(TAG, "mkdirs success = " + result);
    	} else {
    		Log.d(TAG, "obb directory does exist, we are good to go");
    	}

    	File cacheDir = new File(getExternalStorageDirectory() + "/" + "Android/data/"
				+ getOurPackageName() + "/cache");
	    	
    	if (!cacheDir.exists()) {
    		Log.d(TAG, "data directory does not exist, making one");
    		Boolean result = cacheDir.mkdirs();
    		Log.d(TAG, "mkdirs success = " + result);
    	} else {
    		Log.d(TAG, "data directory does exist, we are good to go");
    	}
    			
    }
    
    public static boolean obbFileIsInObbDirectory()
    {
    	Log.d(TAG, "Checking if obb file is in the Obb directory, getObbDirectoryObbFileName() = "
    	           + getObbDirectoryObbFileName() + ", new File(getObbDirectoryObbFileName()).exists() = "
    			   + (new File(getObbDirectoryObbFileName()).exists()));
    	
    	// Checks only the current version's file name; obbFileIsInDataDirectory does the same for
    	// the cache location.
    	return new File(getObbDirectoryObbFileName()).exists();
    }
    
    public static boolean obbFileIsInDataDirectory()
    {
    	Log.d(TAG, "Checking if obb file is in the Data directory, getDataDirectoryObbFileName() = "
     	           + getDataDirectoryObbFileName() + ", new File(getDataDirectoryObbFileName()).exists() = "
     			   + (new File(getDataDirectoryObbFileName()).exists()));

    	return new File(getDataDirectoryObbFileName()).exists();
    }
    
    
    
    static public void moveObbFileToObbDirectory()
    {
    	Log.d(TAG, "getDataDirectoryObbFileName() = " +  getDataDirectoryObbFileName());
		Log.d(TAG, "getObbDirectoryObbFileName() = " + getObbDirectoryObbFileName());
		
    	File dataObbFile = new File(getDataDirectoryObbFileName());
    	
    	// If the data-directory copy is missing, the file is assumed to be in the obb directory
    	// already. A false result from renameTo is only logged, so a failed move leaves the file
    	// in the data directory.
    	if (dataObbFile.exists()) {    		
			Log.d(TAG, "moving obb file to obb directory");
			
			Boolean result = dataObbFile.renameTo(new File(getObbDirectoryObbFileName()));

			Log.d(TAG, "rename success = " + result);
			Log.d(TAG, "new File(getObbDirectoryObbFileName()).exists() = " + 
					(new File(getObbDirectoryObbFileName()).exists()));
			
    	} else {
    		Log.d(TAG, "obb file already in OBB Directory");
    		Log.d(TAG, "new File(getObbDirectoryObbFileName()).exists() = " + 
    				(new File(getObbDirectoryObbFileName()).exists()));
    	}
   
    }
    
  
    static public void moveObbFileToDataDirector()
    {		
    	File obbDirectoryFile = new File(getObbDirectoryObbFileName());
    	
    	// Mirror of moveObbFileToObbDirectory: it moves the file only if the obb-directory copy
    	// exists, and a failed rename is only logged.
    	if (obbDirectoryFile.exists()) {
			Log.d(TAG, "moving obb file to data directory");
			
			Boolean result = obbDirectoryFile.renameTo(new File(getDataDirectoryObbFileName()));

			Log.d(TAG, "rename success = " + result);
			Log.d(TAG, "new File(getDataDirectoryObbFileName()).exists() = " + 
					(new File(getDataDirectoryObbFileName()).exists()));
			
    	} else {
    		Log.d(TAG, "Obb file already in Data Directory");
    		Log.d(TAG, "new File(getDataDirectoryObbFileName()).exists() = " + 
    				(new File(getDataDirectoryObbFileName()).exists()));
    	}
    }
    
    static public void callResumeOnMainActivity()
    {
    	Log.d(TAG, "callResumeOnMainActivity called");
    	// The flag is set before onResume is called directly. So onResume still moves the obb file
    	// into the obb directory on the matched device, then clears the flag instead of calling
    	// bfgManager.resume.
    	skipNextResumeMessage = true;
    	
    	dtiInstance.onResume();
    }
}
