/*
 * Keeps one shared manager that ties a game's activities to a promotional dashboard, session
 * reporting, ads, purchases, downloads and server startup settings. initializeWithActivity creates
 * it, registers its handlers with NSNotificationCenter and starts the helper subsystems.
 * Activities report their lifecycle through static hooks (activityStarted, activityCreated,
 * activityFinished, pause, resume), which keep a class stack and an activity stack in step. From
 * these, _pause and _resume decide whether to dispatch "bfg_app_pause" or "bfg_app_resume". The
 * manager's own observers handle those notifications to end or start sessions and to show the
 * dashboard or post continue messages. destroy tears all of this down in reverse.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.telvator.purchase.bfgPurchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class bfgManager implements bfgURLConnectionListener
{
	/**
	 * Posted by sendContinueMessage on the first continue only; observers must match the string
	 * value, which differs from the constant's name.
	 */
	public static final String	BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
	public static final String	BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";

	
	public static final String	BFGPROMODASHBOARD_NOTIFICATION_MAINMENU  = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";

	public static final String	BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
	public static final String	BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
	
	public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

	/**
	 * Purchase states move from NONE to IN_PROGRESS on a start notification, then to COMPLETED on
	 * any end notification, and back to NONE at the next resign or resume.
	 */
	public static final int		BFG_IAP_STATE_NONE = 0;
	public static final int		BFG_IAP_STATE_IN_PROGRESS = 1;
	public static final int		BFG_IAP_STATE_COMPLETED = 2;

	/**
	 * Values returned by currentUIType for whatever is on top of the activity stack.
	 */
	public static final int		BFGDASH_UI_TYPE_NONE = 0;
	public static final int		BFGDASH_UI_TYPE_DASHFULL = 1;
	public static final int		BFGDASH_UI_TYPE_DASHWIN = 2;
	public static final int		BFGDASH_UI_TYPE_MOREGAMES = 3;
	
	/**
	 * Short codes that currentUITypeAsString substitutes into server URLs; "ad" is its starting
	 * value before the switch.
	 */
	public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
	public static final String BFGDASH_UI_TYPE_MOREGAMES_STRING = "mg";
	public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";

	/**
	 * When set through setBaseContext, getBaseContext returns this instead of the parent activity.
	 */
	private static Context	z_testContext = null;
	
	private static final String	TAG = "bfgManager";
	/**
	 * Default dashboard timeout in seconds, compared with seconds elapsed since lasttimeshown; the
	 * "dashboard_timeout" setting overrides it.
	 */
	private static final int	BFGPROMODASHBOARD_TIMEOUT = 3600;
	
	/**
	 * Compile-time switch for the activity tracking logs below; while it is false, those Log calls
	 * are skipped.
	 */
	private static final boolean	SHOW_ACTIVITY_TRACKING = false;
	private static bfgManager	z_sharedInstance = null;

// true if initialized
	private boolean		initialized;
	
// true until the first continue message has been sent
	private boolean		firsttime;
	/**
	 * Seconds since the epoch at the last background; it stays zero until the first resign, and a
	 * zero value makes a qualifying resume show the dashboard.
	 */
	private long		lasttimeshown;
	private int			purchase_state;
	
// Returns the shared manager instance
	public static bfgManager sharedInstance()
	{
		// Null before initializeWithActivity and again after destroy, which is why every static
		// hook below checks for null.
		return z_sharedInstance;
	}
	
// The first call starts up internals; basic settings, etc.
	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
	{
		// Only the first call has any effect; later activities are not adopted as root, so
		// setParentViewController is the way to change the root.
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgManager();
			// The root must be set before setup, because setup pushes its class as the first entry
			// of the class stack.
			z_sharedInstance.rootController = activity;
			z_sharedInstance.setup(savedInstanceState);
		}
	}
	
// Basic setup of the manager
	private void setup(Bundle savedInstanceState)
	{		
		// The notification center is initialized first because every addObserver call below goes
		// through defaultCenter().
		NSNotificationCenter.initialize();					// initialize notification center

		eventHandler = new Handler();

		mClassStack = new Vector<Class<?>>();
		// The class stack starts with the root class while the activity stack starts empty, so the
		// activity stack normally trails the class stack by one until each activity registers in
		// _activityCreated.
		mClassStack.add(rootController.getClass());

		mActivityStack = new Vector<Activity>();
		
		mclsToBeResumed = null;
		mclsToBePaused = null;

		// Library screens; when one of these is on top at resume time,
		// notification_application_resumed returns before starting a session.
		mInternalClasses = new Vector<Class<?>>();
		mInternalClasses.add(bfgpromodashboardViewController.class);
		mInternalClasses.add(bfgpromodashboardMoreGamesViewController.class);
		mInternalClasses.add(bfgWebBrowser.class);
		mInternalClasses.add(bfgBrandingViewController.class);		
		
		// Stays true until sendContinueMessage sends the cold start message.
		firsttime = true;

// register to be notified when the application is about to be resumed
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_application_resumed", "bfg_app_resume", null);

// register to be notified when the application is paused
        NSNotificationCenter.defaultCenter().addObserver(this,
                "notification_application_resigned", "bfg_app_pause", null);

// register for purchase notifications
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		// The second argument names the handler method of this object, so all four purchase and
		// restore outcomes go to notification_purchase_ended; renaming a handler means changing
		// its string here.
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
		
// listen for bfgUDID updates
		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
		
// initialize these classes
		bfgUtils.initialize();
		bfgSettings.initialize();
		bfgSettings.loadDefaultFile("bfg_default_settings.json");
		// Loading both zips here also loads their string tables; showWebBrowser and
		// startWebBrowser read promodashboard_zipFile directly and rely on this call.
		gdnZipFile();
		gameZipFile();
		// Set before the remaining subsystems initialize, so isInitialized() already returns true
		// while they start.
		initialized = true;
		bfgRating.initialize();
		bfgReporting.initialize();
		bfgNotificationUI.initialize();
		bfgPurchase.initialize();
		bfgIconManager.initialize();
		bfgAdManager.initialize();
		
// skinned dashboard UI is enabled through the settings
		skinned = (bfgSettings.getInteger("dashboard_skinned", 0) == 1);
		purchase_state = BFG_IAP_STATE_NONE;
	}
	
// dash timeout
	private int getDashTimeout()
	{
		// Value in seconds; it is compared with a difference of epoch seconds in
		// notification_application_resumed.
		return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
	}
	
// notification that the in app purchase has started        
	public void notification_purchase_started(NSNotification notification)
	{
		// While this is IN_PROGRESS, a pause does not end the session and a resume neither starts
		// one nor shows the dashboard.
		purchase_state = BFG_IAP_STATE_IN_PROGRESS;
	}
	
// notification that the in app purchase has ended
	public void notification_purchase_ended(NSNotification notification)
	{
		// An end with no recorded start leaves the state at NONE, so a stray end notification
		// changes nothing.
		if (purchase_state != BFG_IAP_STATE_NONE)
		{
			purchase_state = BFG_IAP_STATE_COMPLETED;
		}
	}
	
// notification that the BFG UDID has been updated
	public void notification_bfgudid_updated(NSNotification notification)
	{
		Log.d(TAG, "bfgManager notification_bfgudid_updated");

		// This is the only caller of requestStartupSettings in this class; a UDID update therefore
		// triggers the server settings fetch.
		requestStartupSettings();
	}
	
// notification that the application has just been backgrounded
	public void notification_application_resigned(NSNotification notification)
	{
		// The resumed flag makes repeated pause notifications no-ops until the next resume.
		if (resumed)
		{
			// COMPLETED is cleared before the check, so the pause that follows a finished purchase
			// can end the session, while IN_PROGRESS keeps it open.
			if (purchase_state == BFG_IAP_STATE_COMPLETED)
			{
				purchase_state = BFG_IAP_STATE_NONE;
			}
			// mPauseEndsSession is true only while _pause dispatches, and it is false when the
			// pausing activity is the one that just finished; a pause posted any other way never
			// ends the session.
			if ((purchase_state == BFG_IAP_STATE_NONE) && mPauseEndsSession)
			{
				sessionEnd();
			}
			resumed = false;
			
			// Stored in seconds so it can be compared with getDashTimeout() on the next resume.
			lasttimeshown = (new Date().getTime()) / 1000L;
	   }
	}

// notification that the application has just been foregrounded
	public void notification_application_resumed(NSNotification notification)
	{
		if (!resumed)
		{
			resumed = true;
			
			// When a library screen is on top, for example returning from the web browser, nothing
			// else runs; resumed is already set, so the next pause is still handled.
			if ((mClassStack.size() > 1) &&
				(mInternalClasses.indexOf(mClassStack.lastElement()) > -1))
			{
				return;
			}

			// Returning from purchase UI starts no new session and shows no dashboard; COMPLETED
			// is reset here, while IN_PROGRESS persists until an end notification arrives.
			if ((purchase_state == BFG_IAP_STATE_IN_PROGRESS) ||
				(purchase_state == BFG_IAP_STATE_COMPLETED))			
			{
				if (purchase_state == BFG_IAP_STATE_COMPLETED)
				{
					purchase_state = BFG_IAP_STATE_NONE;
				}
			}
			else
			{
				// The UDID is refreshed only on the first run or after an external launch; its
				// update notification then fetches startup settings.
				if (firsttime || mResumedFromExternal)
				{
					if (!mBlockDashboard)
					{
						bfgUDIDManager.sharedInstance().updateBFGUDID();
					}
				}
				
				// Every resume that reaches this point gets a fresh session id and start time.
				sessionStart();

				// The first matching branch wins, and only the last branch clears sendContinue.
				// Example: with dashboard_active=1 and show_after_this_many_runs=2, two qualifying
				// resumes decrement the counter to 0 and send continue. A later resume shows the
				// dashboard if lasttimeshown is 0 or, for example, if it was backgrounded at
				// t=1000s and resumed at t=5000s, since 4000 > 3600.
				boolean sendContinue = true;				
				if (firsttime &&
					(bfgSettings.getString("dashboard_display_type", "free").compareToIgnoreCase("paid") == 0))
				{				
				}
				else if (bfgSettings.getInteger("dashboard_active", 0) == 0)
				{
				}
				else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0)
				{                
					// Only set in memory here; it persists at the next bfgSettings.write(), for
					// example in sessionEnd.
					bfgSettings.set("dashboard_show_after_this_many_runs", bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) - 1);
				}
				else if ((lasttimeshown == 0) ||
						 (!mBlockDashboard && (((new Date().getTime()) / 1000L) - lasttimeshown > getDashTimeout())))
				{
					sendContinue = false;
				}

				if (sendContinue)
				{
					sendContinueMessage();
				}
				else
				{
					// When the dashboard is blocked in this branch, neither the dashboard nor a
					// continue message is sent.
					if (!mBlockDashboard)
					{
						showDashboard();
					}
					// The block applies to one resume only.
					mBlockDashboard = false;
				}
			}
		}
	}

	/**
	 * Null until a startup response parses; it is also reset to null at the start of each
	 * connectionDidFinishLoading.
	 */
	public Hashtable<String,Object>		    serverSettings() { return serverSettings; }
	/**
	 * sessionEnd reports this value as data item 33; sessionStart resets it to "FAS", and a failed
	 * navigateToURL sets it back to "FAS".
	 */
	public void 						    setSessionEndEvent(String sEvent) { sessionEndEvent = sEvent; }
	private Handler						    eventHandler;	
	private Activity						rootController;
	/**
	 * Classes of the root and of activities started through showView or activityStarted; its top
	 * is compared in showView, _activityFinished, _resume and notification_application_resumed.
	 */
	private Vector<Class<?>>                mClassStack;
	/**
	 * Activity instances registered in _activityCreated; getTopMostViewController, currentUIType
	 * and closeAllActivities read its top.
	 */
	private Vector<Activity>                mActivityStack;
	private Vector<Class<?>>                mInternalClasses;
	/**
	 * Set by _activityStarted and _activityFinished and cleared at the end of every _resume;
	 * together they tell _pause and _resume whether the app is navigating internally or entering
	 * or leaving the foreground.
	 */
	private Class<?>						mclsToBeResumed;
	private Class<?>						mclsToBePaused;
	/**
	 * Set by _pause for the duration of its dispatch.
	 */
	private boolean							mPauseEndsSession;
	/**
	 * Set in _resume when neither a start nor a finish is pending, which
	 * notification_application_resumed treats as a launch from outside.
	 */
	private boolean							mResumedFromExternal;
	/**
	 * Set by _resume for in-app navigation, and cleared after one dashboard decision.
	 */
	private boolean							mBlockDashboard;
	private Hashtable<String, Object>		serverSettings;
	/**
	 * Holds the last body chunk delivered to connection(..., byte[]) until
	 * connectionDidFinishLoading decodes it; each delivery replaces the previous one.
	 */
	private byte[]							responseData;
	private bfgURLConnection				urlConnection;
	
	/**
	 * Registered in _activityCreated and cleared by removeBranding once the screen posts its
	 * completion.
	 */
	private bfgBrandingViewController			brandingController;
	private boolean								displayBranding;
// true while the application is in the foreground
	private boolean                             resumed;
	
	private String								sessionEndEvent;

 	private ZipLoaderVM                 		promodashboard_zipFile;
	private ZipLoaderVM                 		game_zipFile;

// windowed and skinned dashboard UI flags
	private boolean								windowed;
	private boolean								skinned;

// download support
	private DownloadReceiver		m_downloadReceiver; 
	private bfgDownloadDb			m_downloadDb;
	
// Shows the designated view controller
	public void showView(Class<?> viewClass)
	{
// make sure we didn't already add the view, and that only activities get displayed
		if ((viewClass != null) &&
			(mClassStack.lastElement() != viewClass))
		{
			if (Activity.class.isAssignableFrom(viewClass))
			{
				Activity current = getTopMostViewController();
				current.startActivity(new Intent(current, viewClass));
				// Recording the start makes the current activity's pause count as in-app
				// navigation rather than backgrounding.
				bfgManager.activityStarted(viewClass);	
			}
		}
	}

	public static void activityStarted(Class<?> cls)
	{
	    if (SHOW_ACTIVITY_TRACKING)
	        Log.i(TAG, "activityStarted: "+cls);
	    
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null)
			manager._activityStarted(cls);
	}
	
	private void _activityStarted(Class<?> cls)
	{
		if (SHOW_ACTIVITY_TRACKING)
		{
		    Log.i(TAG, "_activityStarted: "+cls);
	    }
		
		// The class is pushed before its activity exists; _activityCreated later matches the new
		// instance against this top entry.
		mclsToBeResumed = cls;
		mClassStack.add(cls);
	}
	
	public static void activityFinished(Class<?> cls)
	{
	    if (SHOW_ACTIVITY_TRACKING)
             Log.i(TAG, "activityFinished: "+cls);
        
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null)
			manager._activityFinished(cls);
	}
	
	private void _activityFinished(Class<?> cls)
	{
		if (SHOW_ACTIVITY_TRACKING)
		{
	        Log.i(TAG, "_activityFinished: "+cls);
		}
	    
		//if this class is at the top of stack remove it (its normal behavior)
		//It can be called from somewhere other than the normal finish() operation
		if (mClassStack.indexOf(cls) ==  mClassStack.size()-1)
		{
			mClassStack.remove(mClassStack.size()-1);
			if (SHOW_ACTIVITY_TRACKING)
            {
				Log.i(TAG, " it is top of stack");
			}
			
			 //TODO: what if something else called finish()
			mActivityStack.remove(mActivityStack.size()-1);	
		
			// Lets _pause and _resume recognise that the coming pause and resume were caused by
			// this finish.
			mclsToBePaused = cls;
		}
		else if (SHOW_ACTIVITY_TRACKING)
		{
			Class<?> topClass = mClassStack.lastElement();
	        Log.i(TAG, "_activityFinished: NOT top stack, top is " + topClass);
		}
	}
	
	public static void activityCreated(Activity act)
	{
		if (SHOW_ACTIVITY_TRACKING)
		{
			Log.i(TAG, "activityCreated: "+act);
		}
			
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null)
			manager._activityCreated(act);	
	}
	
	private void _activityCreated(Activity act)
	{
		if (SHOW_ACTIVITY_TRACKING)
		{
			Log.i(TAG, "_activityCreated: "+act);
		}
		
		// startBranding and stopBranding act on the branding screen until it posts its completion
		if (act instanceof bfgBrandingViewController)
			brandingController = (bfgBrandingViewController) act;
		
		//activity stack should be one smaller than className stack in general
		if ( (mActivityStack.size() == mClassStack.size()-1) &&
			(mClassStack.lastElement() == act.getClass()) )
			mActivityStack.add(act);
		else if (SHOW_ACTIVITY_TRACKING)
		{
			Log.i(TAG, " Activity stack size ="+mActivityStack.size()+" Class stack size="+mClassStack.size());
		}
	}
	
//public interface to remove all activities in the stack but the origination activity
	public static void closeAllActivities()
	{
		if (SHOW_ACTIVITY_TRACKING)
		{
			Log.i(TAG, "closeAllActivities");
		}
			
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null)
		{
			// Each pass finishes the top activity and reports the finish, which pops both stacks
			// before the next pass reads lastElement.
			while(manager.mActivityStack.size() > 0)
			{
				Activity activity = manager.mActivityStack.lastElement();
				Class<?> cls = activity.getClass();
				activity.finish();
				activityFinished(cls);
			}
		}
	}
	
// Sets the parent controller that is used to display the dashboard user interface
	public void setParentViewController(Activity controller)
	{
		// Changes the activity used for store intents, receivers and download services; the class
		// stack is left as it is.
		rootController = controller;
	}
	
// Returns the parent controller used by the dashboard user interface
	public static Activity getParentViewController()
	{
		bfgManager manager = sharedInstance();
		if (manager != null)
			return manager.rootController;
		return null;
	}

	public Activity getTopMostViewController()
		{
		// Returns null when no activity has registered yet.
		if(mActivityStack != null && mActivityStack.size() > 0)
			return mActivityStack.lastElement();
		else	
			return null; 
		}
	
// Shows the main dashboard view controller
	private void showDashboard()
	{
		showView(bfgpromodashboardViewController.class);
	}
	
// Shows the MoreGames view controller
	public void showMoreGames()
	{
		// The event is logged even when showView turns out to be a no-op because more games is
		// already on top.
		bfgReporting.sharedInstance().logEvent("moregames_shown");
		
		showView(bfgpromodashboardMoreGamesViewController.class);
	}
	
	public void removeMoreGames()
	{
		// Only posts the notification; closing the screen is left to its observers.
		NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(
                        BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null),
                        0);
	}
	
	public void sendContinueMessage()
	{
	    NSNotification notification;
	    
	    if(firsttime)
	    {
	    	notification = NSNotification.notificationWithName(
	    			BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
	    	// This is the only place firsttime is cleared, so usingBFGBranding and the cold start
	    	// message both end after the first continue.
	    	firsttime = false;
	    }
	    else
	    {
	    	notification = NSNotification.notificationWithName(
	    			BFGPROMODASHBOARD_NOTIFICATION_WARMSTART, null);
	    }

		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}
	
	public void sendMainMenuMessage()
	{
		NSNotification mainMenuMessage = NSNotification.notificationWithName(BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null);
	    NSNotificationCenter.defaultCenter().postNotification(mainMenuMessage, 0);
	}    
	
// Ad functions
	private bfgAdsController adController;
	/**
	 * Returns false when there is no manager or ads are already running; stopAds must run before
	 * starting again at another location.
	 */
	public static boolean startAds(int location)
	{
		boolean response = false;
		
		// only one object per each bfgManager
		bfgManager manager = z_sharedInstance;
		if ((manager != null) &&
			(manager.adController == null))
		{
			manager.adController = new bfgAdsController();
			// The controller is attached to the root activity with the orientation read at start
			// time.
			manager.adController.initWithActivity(manager.rootController, bfgUtils.getDeviceOrientation(), location);
			manager.adController.start();
			response = true;
		}
		
		return response;		
	}
	
	public static void stopAds()
	{
		bfgManager manager = z_sharedInstance;
		if (manager != null)
		{
			if (manager.adController != null)
			{
				manager.adController.destroy();
				manager.adController = null;
			}
		}		
	}
	
	public void pauseAds(Class<?> activity)
	{
		if (adController != null)
		{
			
			// Ads are hidden before the controller pauses, and resumeAds mirrors this order by
			// resuming before showing.
			adController.hideAds();
			adController.pause(activity);
		}
	}
	
	public void resumeAds( Class<?> activity)
	{
		if (adController != null)
		{
			adController.resume(activity);
			adController.showAds();
		}
	}
	
	public void showAds()
	{
		if (adController != null)
		{
			adController.showAds();
		}
	}
	public void hideAds()
	{
		if (adController != null)
		{
			adController.hideAds();
		}
	}

	// States the status of the manager
	public boolean isInitialized()
	{
		return initialized;
	}
	
	public boolean isFirstTime()
	{
        return firsttime;
    }
	
// Allow the application to force a specific dashboard type
	public void setWindowed(boolean flag)
	{
		windowed = flag;
	}

	public boolean isWindowed()
	{
		return windowed;
	}
	
	public boolean isSkinned()
	{
		// Skinning applies only to a windowed dashboard; for example, a skinned but full screen
		// dashboard returns false.
		return (skinned && isWindowed());
	}

	public static void useBFGBranding(boolean yesno)
	{
		bfgManager mgr = bfgManager.sharedInstance();
		if(mgr != null)
		{
			mgr.displayBranding = yesno;
		}
	}
	
	public static boolean usingBFGBranding()
	{
		bfgManager mgr = bfgManager.sharedInstance();
		// Branding is reported as active only until the first continue message clears firsttime.
		return ((mgr != null) &&	mgr.displayBranding && mgr.firsttime);
	}
	
	/**
	 * Returns false when a branding screen is already registered; otherwise it subscribes
	 * removeBranding to the completion notification before launching the screen.
	 */
	public boolean startBranding()
	{
		boolean response = false;
		if (brandingController == null)
		{
			NSNotificationCenter.defaultCenter().addObserver(this,
					"removeBranding", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
	
			showView(bfgBrandingViewController.class);
			response = true;
		}
		return response;
	}
	
	public void stopBranding()
	{
		if (brandingController != null)
		{
			// Asks the screen to finish; its completion notification then clears
			// brandingController through removeBranding.
			brandingController.complete();
		}
	}
	
    public void removeBranding(NSNotification notification)
    {
        if (brandingController != null)
        {
            brandingController = null;
        }
    }
    
// returns which dashboard UI is currently active: none, full screen dashboard,
// windowed dashboard or more games
    public int currentUIType()
    {
        int uiType = BFGDASH_UI_TYPE_NONE;
        if (mActivityStack != null && mActivityStack.size() > 0)
        {
        	Activity activity = mActivityStack.lastElement();
	        // The more games check is nested inside the dashboard check, so it is only reached for
	        // activities that are also dashboard controllers.
	        if (activity instanceof bfgpromodashboardViewController)
	        {
            	if (activity instanceof bfgpromodashboardMoreGamesViewController)
	            {
	                uiType = BFGDASH_UI_TYPE_MOREGAMES;
	            }
	        	else if (isWindowed())
                {
                    uiType = BFGDASH_UI_TYPE_DASHWIN;
                }
                else
                {
                    uiType = BFGDASH_UI_TYPE_DASHFULL;
                }
	        }
        }
        return uiType;
    }
    
 // maps the currentUIType() enum to the string identifier that the server URL uses for enumerators
    public String currentUITypeAsString()
    {
        // Example: a windowed dashboard on top gives DASHWIN, which maps to "pm", and an empty
        // stack gives "no".
        String result = BFGDASH_UI_TYPE_ADS_STRING;
        
        int uiType = currentUIType();        
        switch (uiType)
        {
            case BFGDASH_UI_TYPE_DASHWIN:
                result = BFGDASH_UI_TYPE_DASHWIN_STRING;
                break;
                
            case BFGDASH_UI_TYPE_DASHFULL:
                result = BFGDASH_UI_TYPE_DASHFULL_STRING;
                break;
                
            case BFGDASH_UI_TYPE_MOREGAMES:
                result = BFGDASH_UI_TYPE_MOREGAMES_STRING;
                break;                
  
            case BFGDASH_UI_TYPE_NONE:
                result = BFGDASH_UI_TYPE_NONE_STRING;
                break;
        }
        
        return result;
    }

// Checks for an Internet connection and shows an alert dialog when there is none
	public boolean checkForInternetConnection(boolean showingMarketPlace)
	{
		// Returns true when reachable. Otherwise it shows a non-cancelable alert on the top
		// activity, choosing the store message when showingMarketPlace is true, and returns false.
		boolean isConnected = true;
		
		bfgReachability internetReach = bfgReachability.reachabilityForInternetConnection();
		int currentStatus = internetReach.currentReachabilityStatus();
		if (currentStatus == bfgReachability.NOT_REACHABLE)
		{
			String title = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_title");
			String ok = bfgStrings.stringFromKey("bfgpromodashboard/ok");
			AlertDialog.Builder builder = new AlertDialog.Builder(getTopMostViewController());		
				
			String message = null;
				
			if(showingMarketPlace == true)
			{
				message = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_store");
			}
			else
			{
				message = bfgStrings.stringFromKey("bfgpromodashboard/no_connection");								
			}
			
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
				
			AlertDialog noConnectionDialog = builder.create();
			noConnectionDialog.setOwnerActivity(getTopMostViewController());
			noConnectionDialog.show();
			isConnected = false;
		}
		return isConnected;
	}

	public ZipLoaderVM gdnZipFile()
	{	
		Log.d(TAG,"gdnZipFile called on bfgManager");
		// Lazy: the zip and its string file are loaded once and then reused until cleanup nulls
		// the field.
		if (promodashboard_zipFile == null)
		{
			promodashboard_zipFile = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle("bfgpromodashboard_resources.zip"));
			bfgStrings.loadStringFile("bfgpromodashboard.json", promodashboard_zipFile);
		}
		return promodashboard_zipFile;
	}
	
	public ZipLoaderVM gameZipFile()
	{
		if (game_zipFile == null)
		{
			game_zipFile = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle("bfgpromodashboard_gamespecific.zip"));
			bfgStrings.loadStringFile("bfgpromodashboard_maintitle.json", game_zipFile);
		}
		return game_zipFile;
	}
	
// Shows the support page in the web browser
   public void showSupport()
   {
       bfgReporting.sharedInstance().logEvent("support_btn_tapped");
      
       String support_url = "http://www.publisher-VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
       String app_store = "google";

       // app_store is a fixed local value here, so the ternary always picks the second id.
       support_url = support_url.replace("VAR_SUPPORT_ID", ("amazon".equals(app_store)) ? "1873" : "1801");
       showWebBrowser(support_url);
   }
  
 // Shows the privacy page in the web browser
   public void showPrivacy()
   {
       // VAR_COUNTRY_CODE is filled in by showWebBrowser.
       String privacy_url = "http://www.publisher-VAR_COUNTRY_CODE.example/company/privacy.html";
       showWebBrowser(privacy_url);
   }
  
 // Shows the terms page in the web browser
   public void showTerms()
   {
       String terms_url = "http://www.publisher-VAR_COUNTRY_CODE.example/company/terms.html";
       showWebBrowser(terms_url);
   }
   
// Shows the selected page in the web browser
	public void showWebBrowser(String url)
	{
	    if (checkForInternetConnection(false))
	    {
    		// The country suffix comes from the dashboard string table; U1LINK keywords are then
    		// expanded with the "web" type, and the remaining URL keywords after that.
    		url = url.replaceAll("VAR_COUNTRY_CODE", bfgStrings.stringFromKey("bfgpromodashboard/country_domain_suffix_codes"));
	    	url = bfgUtils.replace_U1LINK_Keywords(url,"web");
	    	url = bfgUtils.replaceURLKeywords(url);	    	

        	// The start page is stored statically before showView launches the browser activity
        	// that reads it.
        	bfgWebBrowser.initWithStartPage(url, promodashboard_zipFile);
        	showView(bfgWebBrowser.class);
	    }
	}

	public void removeWebBrowser()
	{
		NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(
                        BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, null),
                        0);
	}
	
	/**
	 * Returns true once an activity has been launched. Ad links, one tracking host and store
	 * schemes go to an external ACTION_VIEW, and other links open in the library browser. When no
	 * app handles a store scheme, it falls back to the retail web page, and any failure marks the
	 * session end event as "FAS".
	 */
	public boolean navigateToURL(String url, boolean isAd)
	{
	    boolean success = false;
	    
	    if (checkForInternetConnection(true))
	    {
			String modifiedURL;
		    if (url != null)
		    {
		    	// Keyword expansion uses the current UI code, for example "mg" when more games is
		    	// on top.
		    	modifiedURL = bfgUtils.replace_U1LINK_Keywords(url, currentUITypeAsString());
	        	modifiedURL = bfgUtils.replaceURLKeywords(modifiedURL);
	         
	        	Uri webPage = Uri.parse(modifiedURL);
	        	String scheme = webPage.getScheme();
	        	String host = webPage.getHost();
	        	
	        	try
	        	{
						if (isAd || host.equals("click.linksynergy.com") || 
								scheme.equals("market") || scheme.equals("amzn"))
						{
							startActivityWithDataUri(webPage);
						}
						else
						{
		            
	                    startWebBrowser(modifiedURL);
                }
						success = true;
	        	}
	        	catch (ActivityNotFoundException anfe) 
	        	{
				// no store app installed; fall back to the retail web page
				if (scheme.equals("market") || scheme.equals("amzn"))
				{
					String retailURL = transformDeepLinkToRetailLink(webPage);
					startActivityWithDataUri(Uri.parse(retailURL));	        		
					success = true;
	        	}
	        	}
	        	catch (Exception e)
	        	{
	        	}
	    	}
	    }
	    
	    if (!success)
	    {
	    	sessionEndEvent = "FAS";
	    }
	    return success;
	}
	
	public static String transformDeepLinkToRetailLink(Uri deepLink)
	{
		String retailURL = null;
		String queryString = deepLink.getEncodedQuery();
		String scheme = deepLink.getScheme();

		if (scheme.equals("market"))
		{
			String host = deepLink.getHost();
						
			if (host.contains("details"))
			{
				retailURL = "http://play.google.com/store/apps/details?" + queryString;
			}
			else
			{
				if (deepLink.getPath().contains("collection"))
				{
					List<String> segments = deepLink.getPathSegments();
					String collection = segments.get(segments.size()-1);
					retailURL = "http://play.google.com/store/apps/collection/" + collection;
				}
				else
				{
					retailURL = "http://play.google.com/store/search?" + queryString;
				}
			}
		}
		else if (scheme.equals("amzn"))
		{
			retailURL = "http://www.amazon.com/gp/mas/dl/android?" + queryString;
		}
		else 
		{
			retailURL = deepLink.toString();
		}
		
		return retailURL;
	}
	
	/**
	 * Throws ActivityNotFoundException when no app handles the URI; navigateToURL relies on this
	 * for its retail fallback. The intent is always started from the root activity.
	 */
	public static void startActivityWithDataUri(Uri deepLink) throws ActivityNotFoundException
	{
		Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
		appStoreIntent.setData(deepLink);
		Activity parent = bfgManager.getParentViewController();
		parent.startActivity(appStoreIntent);
	}
	
	private void startWebBrowser(String url)
	{
		bfgWebBrowser.initWithStartPage(url, promodashboard_zipFile);
		showView(bfgWebBrowser.class);
	}
	
// Start the session
	private void sessionStart()
	{
		// A random UUID identifies each session; the id and the start time in milliseconds are
		// written at once, so currentPlaytime and sessionEnd can read them back.
		String session_string = UUID.randomUUID().toString();
		Date now = new Date();
		bfgSettings.set("session_id", session_string);
		bfgSettings.set("session_starttime", now.getTime());
		bfgSettings.write();

		sessionEndEvent = "FAS";
		
		bfgReporting.sharedInstance().beginLogSession();
        bfgReporting.sharedInstance().logData(14, bfgUtils.standardizedLocalTime());
	}
	
// End the session
	private void sessionEnd()
	{
		Log.d(TAG, "sessionEnd called");

		// Example: with a start at 1,000,000 ms and now at 1,090,000 ms, session_millis is 90,000,
		// which is reported as 90 seconds through %f, giving "90.000000" in a typical locale.
		Date start = new Date(bfgSettings.getLong("session_starttime", 0L));
		Date now = new Date();
		long session_millis = (now.getTime() - start.getTime());

		// Folds this session's seconds into the stored total before writing, so the next session
		// builds on it.
		bfgSettings.set("game_playtime", currentPlaytime());
		bfgSettings.write();
		
		bfgReporting.sharedInstance().logData(15, bfgUtils.standardizedLocalTime());
        bfgReporting.sharedInstance().logData(16, String.format("%f", (float)(session_millis / 1000)));
        bfgReporting.sharedInstance().logData(33, sessionEndEvent);       
		bfgReporting.sharedInstance().endLogSession();
	}
	
// Total playtime
	public long currentPlaytime()
	{
		// Example: a stored total of 300 with a session that started 60 s ago returns 360; the
		// result is not stored by this method.
		long playtime = bfgSettings.getLong("game_playtime", 0L);
		long sessionStartTime = bfgSettings.getLong("session_starttime", 0L);

		Date now = new Date();
		playtime += (now.getTime() - sessionStartTime) / 1000;
		
		return playtime;
	}
	
// Requests startup settings from the server
	private void requestStartupSettings()
	{
		// Only VAR_PACKAGE_VER is replaced here, from the last package_version the server
		// returned; replaceURLKeywords fills the other placeholders.
		String url = "VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&package_version=VAR_PACKAGE_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID&bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&platform=android&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP";
		String package_version = bfgSettings.getString("package_version","0");
		
		url = url.replace("VAR_PACKAGE_VER", package_version);
		String urlString = bfgUtils.replaceURLKeywords(url);
		Log.d(TAG, "requestStartupSettings urlString: " + urlString);
		// This manager is the listener, so the callbacks below receive the response.
		urlConnection = new bfgURLConnection(urlString, this);
        
        // start the connection
        urlConnection.start();		
	}
	
    // needed to implement bfgURLConnectionListener interface    
    public void connection(bfgURLConnectionInterface conn, int error) {}
    public void connection(bfgURLConnectionInterface conn, String message) {}
 
    // called when server response data is available
    // store it in an instance variable until it is needed
    public void connection(bfgURLConnectionInterface conn, byte[] server_data)
    {
    	responseData = server_data;
    }
    
	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface conn)
	{
		Log.d(TAG, "connectionDidFinishLoading called");
		
		String responseString = null;
		// Reset first, so a failed or empty response leaves no stale settings.
		serverSettings = null;
		
		// If the manager was destroyed while the request ran, the buffered data is dropped.
		if (z_sharedInstance == null)
		{
			responseData = null;
		}
		
		if (responseData == null)
		{
			Log.d(TAG, "startup settings URL connection completed, but responseData was null");
		}
		else
		{
			try
			{	
				responseString = new String(responseData, "UTF-8");
			}
			catch (Exception e)
			{
				Log.d(TAG, "Exception encountered creating JSON response string", e);
			}
			finally
			{
				// Cleared in finally so the next request starts empty even if decoding throws.
				responseData = null;
			}
		}
		
		if (responseString != null)
		{
			Log.d(TAG, "responseString = " + responseString);
			// A null result falls through to the failure log below.
			serverSettings = bfgSettings.readFromJSON(responseString,null);
		}
		
		if (serverSettings != null)
		{
			Log.d(TAG, "bfgManager server data received: " + serverSettings);
			
			// Only keys present in the response are copied; absent keys keep their stored values.
			if (serverSettings.get("package_version") != null)
			{
				bfgSettings.set("package_version" ,serverSettings.get("package_version"));
			}
			
			// Icon and ad packages need a non-empty URL and are handed to the package manager with
			// the matching manager as handler.
			if (serverSettings.get("icon_url") != null &&
				serverSettings.get("icon_url").toString().length() > 0)
			{
				bfgPackageManager.sharedInstance().addPackage(
									(String)serverSettings.get("icon_url"),
									bfgIconManager.sharedInstance());
			}
			
			if (serverSettings.get("ad_url") != null &&
					serverSettings.get("ad_url").toString().length() > 0)
			{
				bfgPackageManager.sharedInstance().addPackage(
									(String)serverSettings.get("ad_url"),
									bfgAdManager.sharedInstance());
			}
			
			if (serverSettings.get("app_id") != null)
				bfgSettings.set("app_id", serverSettings.get("app_id"));
			
			if (serverSettings.get("app_store") != null)
				bfgSettings.set("app_store",serverSettings.get("app_store"));
			
			if (serverSettings.get("prompts") != null)
				bfgSettings.set("prompts",serverSettings.get("prompts"));

			if (serverSettings.get("weekly_specials") != null)
				bfgSettings.set("weekly_specials",serverSettings.get("weekly_specials"));
			
			if (serverSettings.get("review_url") != null)
				bfgSettings.set("review_url",serverSettings.get("review_url"));
			
			if (serverSettings.get("rating_url") != null)
				bfgSettings.set("rating_url",serverSettings.get("rating_url"));
			
			if (serverSettings.get("review_url") != null)
				bfgSettings.set("review_url",serverSettings.get("review_url"));
			
			// The newsletter is a nested table. The subscribed flag is stored only when it parses
			// true, so the server never clears a stored subscription here, and the value must be a
			// String or null for the cast.
			Hashtable<String,Object> newsletter = (Hashtable<String,Object>)serverSettings.get("newsletter");
			
			if (newsletter != null)
			{ 
				Object newsletter_subscribed = newsletter.get("newsletter_subscribed");
				boolean alreadySubscribed = bfgUtils.stringToBoolean((String)newsletter_subscribed, false);
				if (newsletter.get("newsletter_subscribed") != null && alreadySubscribed)
				{
					bfgSettings.set("newsletter_subscribed", newsletter_subscribed);
				}
				if (newsletter.get("MID") != null)
				{
					bfgSettings.set("MID", newsletter.get("MID"));
				}
			}

			if (serverSettings.get("allowed_ad_types") != null)
			{
				bfgSettings.set("allowed_ad_types",serverSettings.get("allowed_ad_types"));
			}
			
			if (serverSettings.get("dashboard_active") != null)
			{
				bfgSettings.set("dashboard_active",serverSettings.get("dashboard_active"));
			}
			
			if (serverSettings.get("dashboard_display_type") != null)
			{
				bfgSettings.set("dashboard_display_type",serverSettings.get("dashboard_display_type"));
			}
			// A single write after all sets, after which the update notification tells listeners
			// the new values are stored.
			bfgSettings.write();
 
			NSNotificationCenter center = NSNotificationCenter.defaultCenter();
			if (center != null)
			{
            	center.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
			}
		}
		else
		{
			if (responseString != null)
			{
				Log.d(TAG, "Failed to create hash table from startup settings JSON response");
			}
			else
			{
				Log.d(TAG, "Failed to get response from server");
			}
		}
	}

// Tells the manager that an activity is pausing
	public static void pause(Class<?> cls)
	{
		// Static entry for an activity pause; it does nothing before init or after destroy.
		bfgManager manager = bfgManager.sharedInstance();
		if (manager != null)
		    manager._pause(cls);
	}

	private void _pause(Class<?> cls)
	{
		// True only during this call, so notification_application_resigned can tell that the pause
		// came from here.
		mPauseEndsSession = true;

// Pause the download logic
		if (m_downloadReceiver != null)
		{
			Activity parent = bfgManager.getParentViewController();
			parent.unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
		}
		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}

        boolean postAppResigned = true;
        // With no finish pending, a pending start means in-app navigation and nothing is posted;
        // otherwise the pause is posted. When the pausing class is the one that just finished, the
        // pause is still posted but mPauseEndsSession is cleared so the session continues.
        if (mclsToBePaused == null)
        {
        	if (mClassStack.size() == 0)
            {
            	postAppResigned = true;
            }    
        	else if (mclsToBeResumed != null)
        	{
        		// navigating within our application
        		postAppResigned = false;
        	}

            else
            {
            	// backgrounding the application
            	resumed = true;
            	postAppResigned = true;
            }
        }
        else  //mclsToBePaused is either equal to cls or NOT
        {
        	if (mclsToBePaused == cls)
        	{
        		mPauseEndsSession = false;
        	}
            else if (mclsToBePaused != null)
            {
            }
        }
        
        if (postAppResigned)
        {
            NSNotification notification = NSNotification.notificationWithName("bfg_app_pause", cls);
            NSNotificationCenter.dispatchNotification(notification);
        }
        
        // Cleared again so a pause notification posted from elsewhere cannot end the session.
        mPauseEndsSession = false;
    }
	
    // Tells the manager that an activity is resuming
    public static void resume(Class<?> cls)
    {
        bfgManager manager = bfgManager.sharedInstance();
        if (manager != null)
            manager._resume(cls);
    }

    private void _resume(Class<?> cls)
    {
        // The receiver and database are created on every resume, so the parent activity must be
        // set.
        boolean postAppResumed = false;
        // Start Downloader stuff

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");
        m_downloadReceiver = new DownloadReceiver();

        Activity parent = bfgManager.getParentViewController();
        parent.registerReceiver(m_downloadReceiver, filter);
        m_downloadDb = new bfgDownloadDb(parent);
        m_downloadDb.open();
        checkDownloads();

        // End Downloader stuff
        
        mBlockDashboard = false;
        // Decision table: nothing started or finished means an external launch, so the resume is
        // posted. A finish alone, or the started class itself resuming, blocks the dashboard and
        // posts only on the first run. Any other class resuming after a start is posted, and if it
        // sits just below the top, the top is popped. Example: with the stack [Root, Web] and a
        // pending start of Web, Root resuming pops Web, leaving [Root].
        if (mclsToBeResumed == null)
        {
            if (mclsToBePaused == null)
            {
                // launching from an external intent
                mResumedFromExternal = true;
                postAppResumed = true;
            }
            else
            {
                // moving within our application
                mBlockDashboard = true;
                postAppResumed = firsttime; 
            }
        }

        else if (mclsToBeResumed == cls)
        {
            mBlockDashboard = true;
            postAppResumed = firsttime;
        }
        else if (mclsToBeResumed != null)
        {
            if (mClassStack.size() > 1)
            {
                if (cls == mClassStack.elementAt(mClassStack.size()-2))
                {
                    // returning to the previous activity
                    mClassStack.remove(mClassStack.size() - 1);
                    
                    mBlockDashboard = true;
                }
                postAppResumed = true;
            }
            else
            {
                Log.e(TAG, "resume() unrecoverable error; class and activity stack out of sync");
                postAppResumed = true;
            }
        }
        else
        {
            postAppResumed = true;
        }

        // Both are cleared so the next pause and resume pair decides afresh.
        mclsToBePaused = null;
        mclsToBeResumed = null;

        if (postAppResumed)
        {
            NSNotification notification = NSNotification.notificationWithName("bfg_app_resume", cls);
            NSNotificationCenter.dispatchNotification(notification);
        }
    }
	
// Terminate all objects created - done when the activity gets exited.
	public static void destroy()
	{
		// cleanup runs while z_sharedInstance is still set, so getParentViewController inside it
		// still finds the root.
		if (z_sharedInstance != null)
		{
			z_sharedInstance.cleanup();
			z_sharedInstance = null;
		}
	}
	
	private void cleanup()
	{
	    // Dispatched before the subsystems and the notification center are destroyed, so observers
	    // can still receive it.
	    NSNotification notification = NSNotification.notificationWithName("bfg_app_stop", null);
	    NSNotificationCenter.dispatchNotification(notification);
	    
	    if (eventHandler != null)
	    {
	    	// Drops pending runnables; later static post calls do nothing because the manager is
	    	// gone.
	    	eventHandler.removeCallbacksAndMessages(null);
	    	eventHandler = null;
	    }
	    
		bfgWebBrowser.clearStartPage();
		bfgIconManager.destroy();
		bfgAdManager.destroy();
        bfgPurchase.destroy();		
		bfgUDIDManager.destroy();
		bfgNotificationUI.destroy();
		bfgReporting.destroy();
		bfgRating.destroy();
		
		bfgSettings.destroy();
		bfgStrings.releaseStringFile("bfgpromodashboard");
		bfgStrings.releaseStringFile("bfgpromodashboard_maintitle");

		bfgStrings.destroy();
		bfgUtils.destroy();
	    // The center is destroyed only after the subsystems that registered with it.
	    NSNotificationCenter.destroy();
		
// Clean up the download logic
		if (m_downloadReceiver != null)
		{
			// Still reachable here because z_sharedInstance is only nulled after cleanup returns.
			Activity parent = bfgManager.getParentViewController();
			parent.unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
		}
		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
		
		initialized = false;
		promodashboard_zipFile = null;
		game_zipFile = null;
		
		if(mClassStack != null)
			mClassStack.clear();
		if(mActivityStack != null)
		    mActivityStack.clear();
		
		z_sharedInstance = null;
	}

	/**
	 * Runs on the Handler made in setup, which is bound to the looper of the thread that called
	 * initializeWithActivity; the call is dropped when there is no manager.
	 */
	public static void postDelayed(Runnable runnable, int delayMillis)
	{
		bfgManager manager = sharedInstance();
		if (manager != null)
			manager._postDelayed(runnable, delayMillis);
	}
	
	private void _postDelayed(Runnable runnable, int delayMillis)
	{
		eventHandler.postDelayed(runnable, delayMillis);
	}

	public static void post(Runnable runnable)
	{
		bfgManager manager = sharedInstance();
		if (manager != null)
			manager._post(runnable);
	}
	
	private void _post(Runnable runnable)
	{
		eventHandler.post(runnable);
	}
	
	/**
	 * Runs on the root activity's UI thread, and is dropped when there is no manager or root.
	 */
	public static void postRunnable(Runnable runnable)
	{
		bfgManager manager = sharedInstance();
		if (manager != null)
			manager._postRunnable(runnable);
	}
	
	private void _postRunnable(Runnable runnable)
	{
		Activity parentActivity = bfgManager.getParentViewController();

		if(parentActivity != null) {
		parentActivity.runOnUiThread(runnable);
	 }
	}
	
	/**
	 * Starts the download service only on Wi-Fi and returns whether it was started; the resume
	 * flag travels as "yes" or "no", and all extras are strings.
	 */
	protected boolean beginDownload(String sUrl, String sFilename,
					boolean bResume, String sComponent)
	{
		Log.d(TAG, "bfgManger.beginDownload called, sUrl = " + sUrl +
					", sFilename = " + sFilename +
					", bResume = " + bResume +
					", sComponent = " + sComponent);
		
		boolean bSuccess = false;
		bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
		int currentstatus = reachability.currentReachabilityStatus();

		if (currentstatus == bfgReachability.REACHABLE_VIA_WIFI)
		{
			Log.d(TAG, "starting download we are on wifi");
			Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
			intent.putExtra("url", sUrl);
			intent.putExtra("filename", sFilename);
			intent.putExtra("component", sComponent);
			intent.putExtra("resume", (bResume ? "yes" : "no"));
			getParentViewController().startService(intent);
			bSuccess = true;
		}
		else
		{
			Log.d(TAG, "Couldn't start download because not on WiFi");
		}
		
		return bSuccess;
	}
	
	public bfgDownloadDb getDownloadDb()
	{
		return m_downloadDb;
	}

	/**
	 * Reports each listed download of the "game" component; any entry no longer in progress is
	 * removed after it is seen, so finished entries are reported only once.
	 */
	private void checkDownloads()
	{
		if (m_downloadDb != null)
		{
			ArrayList<String> arrDownloads = m_downloadDb.getDownloads();
			int nCount = arrDownloads.size();
			for (int i=0; i<nCount; i++)
			{
				String file = arrDownloads.get(i);
				int status = m_downloadDb.getDownloadStatus(file);
				if (status != bfgDownload.DOWNLOAD_STATUS_UNLISTED)
				{
					String component = m_downloadDb.getDownloadComponent(file);
					if (component.equals("game"))
					{
						bfgDownload.downloadStatusChanged();
					}
					if (status != bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS)
						m_downloadDb.removeDownload(file);
				}
			}
		}
	}

	/** Receives download service notifications and rechecks the downloads */
	private static class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((action != null) && action.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))
			{
				bfgManager.sharedInstance().checkDownloads();
			}
		}
	}
	
	/**
	 * Overrides getBaseContext; passing null reverts to the parent activity.
	 */
	public static void setBaseContext(Context context)
	{
		z_testContext = context;
	}
	public static Context getBaseContext()
	{
		Activity parentActivity = bfgManager.getParentViewController();
		return (z_testContext != null) ? z_testContext : parentActivity;
	}
}
