package com.telvator.bfglib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Decides when to show the rate-this-app dialog. Use counts, significant-event counts, first-use
 * time and the user's choices are persisted per app version, and a version change resets them all.
 */
public class bfgRating implements DialogInterface.OnDismissListener
{
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

    // String constants
    public static final String BFGRATING_MESSAGE_TITLE = "bfgpromodashboard/bfgratings_alert_title";
    public static final String BFGRATING_MESSAGE = "bfgpromodashboard/bfgratings_alert_text";
    public static final String BFGRATING_RATE_BUTTON = "bfgpromodashboard/bfgratings_button_title_rate";
    public static final String BFGRATING_RATE_LATER = "bfgpromodashboard/bfgratings_button_title_later";
    public static final String BFGRATING_CANCEL_BUTTON = "bfgpromodashboard/bfgratings_button_title_cancel";
    public static final String BFGRATING_APP_ID = "bfgpromodashboard/bfgratings_apple_store_id";

    public static final String BFGRATING_DAYS_UNTIL_PROMPT = "bfgrating/days_until_prompt";
    public static final String BFGRATING_USES_UNTIL_PROMPT = "bfgrating/uses_until_prompt";
    public static final String BFGRATING_TIME_BEFORE_REMINDING = "bfgrating/days_before_reminding";
    public static final String BFGRATING_SIG_EVENTS_UNTIL_PROMPT = "bfgrating/significant_events_until_prompt";

    // Keys for storing data to persistent storage
    public static final String kbfgRatingCurrentVersion = "kbfgRatingCurrentVersion";
    public static final String kbfgRatingFirstUseDate = "kbfgRatingFirstUseDate";
    public static final String kbfgRatingUseCount = "kbfgRatingUseCount";
    public static final String kbfgRatingSignificantEventCount = "kbfgRatingSignificantEventCount";
    public static final String kbfgRatingRatedCurrentVersion= "kbfgRatingRatedCurrentVersion";
    public static final String kbfgRatingDeclinedToRate = "kbfgRatingDeclinedToRate";
    public static final String kbfgRatingReminderRequestDate= "kbfgRatingReminderRequestDate";

    // The ids for buttons on the view
    protected static final int LATER_ID = 36865;
    protected static final int RATE_ID = 36866;
    protected static final int CANCEL_ID = 36867;

    private Dialog alertView = null;
    private Runnable showRatingAlertRunner = null;
    private static bfgRating z_sharedInstance = null;

    private static final boolean BFGRATING_DEBUG = false;

    /**
     * Creating the instance also registers it for three notifications and loads bfgrating.json.
     * All three notifications route to resumeNotification.
     */
    public static synchronized bfgRating sharedInstance()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgRating();

            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "resumeNotification", "BFGBRANDING_NOTIFICATION_COMPLETED", null);

            bfgStrings.loadStringFile("bfgrating.json");
            z_sharedInstance.showRatingAlertRunner = new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs with no activity, so showRatingAlert falls back to the top-most view
                    // controller.
                    bfgRating.z_sharedInstance.showRatingAlert(null);
                }
            };
        }

        return z_sharedInstance;
    }

    public static void initialize()
    {
        bfgRating.sharedInstance();
    }

    /**
     * Unregisters the observers and drops the dialog reference without dismissing the dialog. The
     * next sharedInstance call registers them again.
     */
    public static void destroy()
    {
        if( z_sharedInstance != null )
        {
            z_sharedInstance.alertView = null;
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
            z_sharedInstance = null;
        }
    }

    /**
     * Each of these notifications, including branding completion, counts as a use and may prompt.
     */
    public void resumeNotification( NSNotification notification )
    {
        appEnteredForeground();
    }

    /**
     * Shows at most one dialog at a time, since alertView stays set until a button or dismissal
     * clears it. Nothing is shown over a bfgBrandingViewController.
     */
    private void showRatingAlert( Activity _topmost )
    {
        if( alertView == null )
        {
            if( _topmost == null )
            {
                _topmost = bfgManager.sharedInstance().getTopMostViewController();
            }

            if(!(_topmost instanceof bfgBrandingViewController) )
            {
                String appName = bfgUtils.getAppDisplayName();
                String message = String.format(bfgStrings.stringFromKey(BFGRATING_MESSAGE), appName);

                String rate = bfgStrings.stringFromKey(BFGRATING_RATE_BUTTON);

                // Is the Later button being used?
                String later = bfgStrings.stringFromKey(BFGRATING_RATE_LATER);

                // Is the Cancel button being used?
                String cancel = bfgStrings.stringFromKey(BFGRATING_CANCEL_BUTTON);

                alertView = new Dialog(_topmost);
                alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LinearLayout ratingView = new LinearLayout(_topmost);
                ratingView.setOrientation(LinearLayout.VERTICAL);

                View.OnClickListener ratingsListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Dialog dismiss listeners are dispatched later through the dialog's
                        // handler. By then onRatingsButtonClicked has cleared alertView, so
                        // onDismiss does not also count this press as a cancel.
                        bfgRating.this.alertView.dismiss();
                        onRatingsButtonClicked(v.getId());
                    }
                };

                ViewGroup.LayoutParams buttonLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView messageText = new TextView(_topmost);
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                messageText.setTextColor(Color.WHITE);
                messageText.setGravity(Gravity.CENTER_HORIZONTAL);
                messageText.setPadding(5, 5, 5, 5);
                messageText.setText(message);

                int screenResolutionType = bfgUtils.sharedInstance().getScreenResolutionType();
                // kMaxWidth has four entries, so the resolution type must be 0 to 3.
                messageText.setMaxWidth(kMaxWidth[screenResolutionType]);

                ratingView.addView(messageText);

                // Handle buttons
                Button btnRate = new Button(_topmost);
                btnRate.setText(rate);
                btnRate.setId(RATE_ID);
                btnRate.setOnClickListener(ratingsListener);
                ratingView.addView(btnRate, buttonLayoutParams);

                // Later and Cancel appear only when their strings are defined. Rate is always
                // shown.
                if (later != null)
                {
                    Button btnLater = new Button(_topmost);
                    btnLater.setText(later);
                    btnLater.setId(LATER_ID);
                    btnLater.setOnClickListener(ratingsListener);
                    ratingView.addView(btnLater, buttonLayoutParams);
                }

                if (cancel != null)
                {
                    Button btnCancel = new Button(_topmost);
                    btnCancel.setText(cancel);
                    btnCancel.setOnClickListener(ratingsListener);
                    btnCancel.setId(CANCEL_ID);
                    ratingView.addView(btnCancel, buttonLayoutParams);
                }

                ratingView.setOrientation(LinearLayout.VERTICAL);
                alertView.setContentView(ratingView);

                bfgReporting.sharedInstance().logEvent("ratePrompt_shown");
                alertView.setOwnerActivity(_topmost);
                // Dismissing without a button, for example with Back, is routed to onDismiss.
                alertView.setOnDismissListener(this);

                alertView.show();
            }
        }
    }



    // Checks to see if user has met all of the necessary conditions to prompt them to
    // rate the app.  Returns true if they've met all the conditions, false otherwise.
    private boolean ratingConditionsHaveBeenMet()
    {
        long time = 0L;
        long timeSinceFirstLaunch = 0L;
        final long SECONDS_IN_A_DAY = 86400L;

        boolean shouldPrompt = true;

        long firstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0L);
        GregorianCalendar tempCal = new GregorianCalendar();
        time = tempCal.getTimeInMillis();
        timeSinceFirstLaunch = time - firstUseDate;

        String daysUntilPrompt = bfgStrings.stringFromKey(BFGRATING_DAYS_UNTIL_PROMPT);
        if (daysUntilPrompt != null)
        {
            if (daysUntilPrompt.length() > 0)
            {
                // If the user hasn't had the app for long enough, don't prompt them
                if (timeSinceFirstLaunch < (Long.valueOf(daysUntilPrompt) * SECONDS_IN_A_DAY * 1000))
                {
                    shouldPrompt = false;
                }
            }
        }

        if (shouldPrompt)
        {
            // If the user hasn't used the app enough times, don't prompt them
            int useCount = bfgSettings.getInteger(kbfgRatingUseCount, 0);
            int usesUntilPrompt = Integer.valueOf(bfgStrings.stringFromKey(BFGRATING_USES_UNTIL_PROMPT));
            if (useCount < usesUntilPrompt)
            {
                shouldPrompt = false;
            }
        }

        if (shouldPrompt)
        {
            // If the user hasn't had enough significant events, don't prompt them
            int sigEventCount = bfgSettings.getInteger(kbfgRatingSignificantEventCount, 0);
            int sigEventsUntilPrompt = Integer.valueOf(bfgStrings.stringFromKey(BFGRATING_SIG_EVENTS_UNTIL_PROMPT));
            if (sigEventCount < sigEventsUntilPrompt)
            {
                shouldPrompt = false;
            }
        }

        if (shouldPrompt)
        {
            boolean hasDeclined = bfgSettings.getBoolean(kbfgRatingDeclinedToRate, false);
            if (hasDeclined)
            {
                // If the user declined to rate, don't prompt them again
                shouldPrompt = false;
            }
        }

        if (shouldPrompt)
        {
            if( bfgSettings.getBoolean(kbfgRatingRatedCurrentVersion, false) == true )
            {
                shouldPrompt = false;
            }
        }

        if (shouldPrompt)
        {
            // check so we honor the user's reminder request
            long reminderRequestDate = bfgSettings.getLong(kbfgRatingReminderRequestDate, 0L);
            // The stored value is in seconds, so it is scaled to milliseconds. The default 0 lies
            // far in the past, so with no reminder this gate passes.
            Date aDate = new Date(reminderRequestDate * 1000L);
            Date nowDate = new Date();

            long timeSinceReminder = nowDate.getTime() - aDate.getTime();

            String timeSinceReminderString = bfgStrings.stringFromKey(BFGRATING_TIME_BEFORE_REMINDING);
            if (timeSinceReminderString != null)
            {
                if (timeSinceReminderString.length() > 0)
                {
                    // The day count is again converted to milliseconds, so "1" requires 86,400,000
                    // ms since Later was tapped.
                    if (timeSinceReminder < (Long.valueOf(timeSinceReminderString) * SECONDS_IN_A_DAY * 1000L)) {
                        // Don't remind this user yet, since they asked to be reminded later
                        shouldPrompt = false;
                    }
                }
            }
        }

        return shouldPrompt;
    }

    /**
     * On the same version, counts one use and records the first-use time if it is missing. On a
     * different version, it resets every counter and starts the use count at 1 for this launch.
     */
    private synchronized void incrementUseCount()
    {
        boolean updateData = false;
        String currentVer = bfgUtils.getAppVersion();
        String storedVer = bfgSettings.getString(kbfgRatingCurrentVersion, null);

        if (storedVer == null)
        {
            // Current version not stored yet - store it now
            bfgSettings.set(kbfgRatingCurrentVersion, currentVer);
            storedVer = currentVer;

            // Write the version to persistent storage
            updateData = true;
        }

        // Versions must match exactly as strings.
        if( storedVer.compareTo(currentVer) == 0 )
        {
            // Increment the use count
            long firstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0L);
            if (firstUseDate == 0L)
            {
                // Get the current time to store in defaults
                GregorianCalendar tempCal = new GregorianCalendar();
                long time = tempCal.getTimeInMillis();

                bfgSettings.set(kbfgRatingFirstUseDate, time);

                // Write the date to persistent storage
                updateData = true;
            }
            int useCount = bfgSettings.getInteger(kbfgRatingUseCount, 0);

            ++useCount;

            bfgSettings.set(kbfgRatingUseCount, useCount);

            // Write the use count to persistent storage
            updateData = true;
        }
        else
        {
            // They have a new version since last one tracked
            long firstLaunch;
            {
                // Get the current time to store in defaults
                GregorianCalendar tempCal = new GregorianCalendar();
                long time = tempCal.getTimeInMillis();
                firstLaunch=time;
            }
            bfgSettings.set(kbfgRatingCurrentVersion, currentVer);
            bfgSettings.set(kbfgRatingFirstUseDate, firstLaunch);
            bfgSettings.set(kbfgRatingUseCount, 1);
            bfgSettings.set(kbfgRatingSignificantEventCount, 0);
            bfgSettings.set(kbfgRatingRatedCurrentVersion, false);
            bfgSettings.set(kbfgRatingDeclinedToRate, false);
            // Clearing the reminder date lets the reminder gate pass for the new version.
            bfgSettings.set(kbfgRatingReminderRequestDate, 0);

            // Write the data to persistent storage
            updateData = true;
        }

        if( updateData == true )
        {
            // Write the use count to persistent storage
            bfgSettings.write();
        }
    }

    /**
     * Same version handling as incrementUseCount. On a version change, the event that caused it is
     * not counted, because the counter restarts at 0.
     */
    private synchronized void incrementSignificantEventCount()
    {
        boolean updateData = false;
        String currentVer = bfgUtils.getAppVersion();
        String storedVer = bfgSettings.getString(kbfgRatingCurrentVersion, null);

        if( storedVer == null )
        {
            // Current version not stored yet - store it now
            bfgSettings.set(kbfgRatingCurrentVersion, currentVer);
            storedVer=currentVer;

            // Write the data to persistent storage
            updateData = true;
        }
        if( storedVer.compareTo(currentVer) == 0 )
        {
            // Increment the significant event count
            long firstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0L);
            if (firstUseDate == 0L)
            {
                // Get the current time to store in defaults
                GregorianCalendar tempCal = new GregorianCalendar();
                long time = tempCal.getTimeInMillis();

                bfgSettings.set(kbfgRatingFirstUseDate, time);

                // Write the date to persistent storage
                updateData = true;
            }
            int significantEventCount = bfgSettings.getInteger(kbfgRatingSignificantEventCount, 0);

            ++significantEventCount;

            bfgSettings.set(kbfgRatingSignificantEventCount, significantEventCount);

            // Write the significant event count to persistent storage
            updateData = true;
        }
        else
        {
            // They have a new version since last one tracked
            long firstLaunch;
            {
                // Get the current time to store in defaults
                GregorianCalendar tempCal = new GregorianCalendar();
                long time = tempCal.getTimeInMillis();
                firstLaunch=time;
            }

            bfgSettings.set(kbfgRatingCurrentVersion, currentVer);
            bfgSettings.set(kbfgRatingFirstUseDate, firstLaunch);
            bfgSettings.set(kbfgRatingUseCount, 1);
            bfgSettings.set(kbfgRatingSignificantEventCount, 0);
            bfgSettings.set(kbfgRatingRatedCurrentVersion, false);
            bfgSettings.set(kbfgRatingDeclinedToRate, false);
            bfgSettings.set(kbfgRatingReminderRequestDate, 0);

            // Write the data to persistent storage
            updateData = true;
        }

        if (updateData == true)
        {
            // Write the data to persistent storage
            bfgSettings.write();
        }
    }

    /**
     * The use is always counted, even when prompting is off. The dialog is queued only if all
     * conditions hold and the reachability status is non-zero.
     */
    private void incrementAndRate(Number _canPromptForRating)
    {
        // You should call this method from the main thread and where appropriate - [bfgRating appLaunched] and [bfgRating appEnteredForeground] fit this requirement
        incrementUseCount();

        final int RATE_WITHOUT_PROMPT = 0;

        if (_canPromptForRating.intValue() != RATE_WITHOUT_PROMPT)
        {
            // Check whether we should rate
            if( ratingConditionsHaveBeenMet() )
            {
                // Check that we have network connectivity
                bfgReachability r = bfgReachability.reachabilityForInternetConnection();
                int status = r.currentReachabilityStatus();

                if( status != bfgReachability.NOT_REACHABLE )
                {
                    // Give it just a slight delay in popping up
                    bfgManager.postDelayed( showRatingAlertRunner, 500 );
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by userDidSignificantEvent. Only the dialog itself is
     * posted through bfgManager.postDelayed.
     */
    private void incrementSignificantEventAndRate(Number _canPromptForRating)
    {
        // This increments the significant event count then prompts to rate, if appropriate.
        incrementSignificantEventCount();

        final int RATE_WITHOUT_PROMPT = 0;

        if (_canPromptForRating.intValue() != RATE_WITHOUT_PROMPT)
        {
            // Check whether we should rate
            if( ratingConditionsHaveBeenMet() )
            {
                // Check that we have network connectivity
                bfgReachability r = bfgReachability.reachabilityForInternetConnection();
                int status = r.currentReachabilityStatus();

                if (status != bfgReachability.NOT_REACHABLE)
                {
                    // Give it just a slight delay in popping up
                    bfgManager.postDelayed(showRatingAlertRunner, 500);
                }
            }
        }
    }

    // This method must be called at the time the app is first launched, ideally as early as possible
    private static void appLaunched()
    {
        bfgRating.appLaunched(true);

    }

    private static void appLaunched(boolean canPromptForRating)
    {
        final Number canPromptForRatingNumber = (canPromptForRating ? 1 : 0);

        bfgManager.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                bfgRating.sharedInstance().incrementAndRate(canPromptForRatingNumber);
            }
        });
    }

    // This method must be called every time the app is put into the foreground
    private static void appEnteredForeground()
    {
        // Foreground entry always allows prompting.
        final int PROMPT_FOR_RATING = 1;
        bfgManager.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                bfgRating.sharedInstance().incrementAndRate(PROMPT_FOR_RATING);
            }
        });

    }

    // This method should be called every time a significant event happens. Depending on how the counter has been set, and whether the user has declined to rate, this can bring up the rating alert.
    //
    // Notes:
    // - there is no guarantee that the alert will appear at the moment this function is called
    // - the alert might NOT appear at all under some circumstances (ex: the user already used the app for x days and y uses)
    public static void userDidSignificantEvent(boolean canPromptForRating)
    {
        // Fetched on the caller's thread, so the first creation and its observer registration
        // happen there rather than on the worker.
        final bfgRating instance = bfgRating.sharedInstance();
        final Integer canPromptForRatingNumber = (canPromptForRating ? 1 : 0);

        Runnable runEventRoutine = new Runnable()
        {
            @Override
            public void run()
            {
                instance.incrementSignificantEventAndRate(canPromptForRatingNumber);
            }
        };

        // Each significant event starts its own thread.
        Thread t = new Thread(runEventRoutine);
        t.start();

    }

    // Call this method to immediately trigger a rating alert - a convenience function for some developers
    public static void immediateTrigger(Activity _topmost)
    {
        bfgRating.sharedInstance().showRatingAlert(_topmost);
    }

    // Call this method to reset your bfgRating settings - use it in case you need to make big changes in your app
    public static void reset()
    {
        Date aDate = new Date();

        bfgSettings.set(kbfgRatingCurrentVersion, bfgUtils.getAppVersion());
        bfgSettings.set(kbfgRatingFirstUseDate, aDate.getTime());
        bfgSettings.set(kbfgRatingUseCount, 1);
        bfgSettings.set(kbfgRatingSignificantEventCount, 0);
        bfgSettings.set(kbfgRatingRatedCurrentVersion, false);
        bfgSettings.set(kbfgRatingDeclinedToRate, false);
        bfgSettings.set(kbfgRatingReminderRequestDate, 0);

        // Write the data to persistent storage
        bfgSettings.write();
    }

    /**
     * Every path posts the closed notification, clears alertView and writes the settings,
     * including when the id matches no case.
     */
    private void onRatingsButtonClicked(int ratingsButton)
    {
        final String RATING_BUTTON_NO = "no";
        final String RATING_BUTTON_YES = "yes";
        final String RATING_BUTTON_LATER = "later";

        switch (ratingsButton)
        {
            case RATE_ID:
                Hashtable<String, String> ratePopupTapped = new Hashtable<>();
                ratePopupTapped.put("button", RATING_BUTTON_YES);
                Log.d("bfgRating", "rating rate button pressed");
                bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", ratePopupTapped);
                bfgReporting.sharedInstance().logData(24, RATING_BUTTON_YES);
                // The version is marked rated only when a review_url is stored.
                rateApp();
                break;

            case LATER_ID:
                Hashtable<String, String> remindPopupTapped = new Hashtable<>();
                remindPopupTapped.put("button", RATING_BUTTON_LATER);
                Log.d("bfgRating", "rating later button pressed");
                bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", remindPopupTapped);
                bfgReporting.sharedInstance().logData(24, RATING_BUTTON_LATER);
                // Store the reminder request time (in seconds) so that the clock begins ticking
                // at this moment
                bfgSettings.set(kbfgRatingReminderRequestDate, new Date().getTime() / 1000);
                break;

            case CANCEL_ID:
                Hashtable<String, String> declinePopupTapped = new Hashtable<>();
                declinePopupTapped.put("button", RATING_BUTTON_NO);
                Log.d("bfgRating", "rating no button pressed");
                bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", declinePopupTapped);
                bfgReporting.sharedInstance().logData(24, RATING_BUTTON_NO);
                // Suppresses further prompts until the version changes or reset() runs.
                bfgSettings.set(kbfgRatingDeclinedToRate, true);
                break;
        }

        NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

        bfgRating.sharedInstance().alertView = null;

        bfgSettings.write();
    }

    // Programatically invoke the rating screen to rate the app
    public static void rateAppNow()
    {
        bfgRating.sharedInstance().rateApp();
    }

    private void rateApp()
    {
        String url = bfgSettings.getString("review_url", null);

        // With no review_url, nothing is recorded and no page opens.
        if (url != null)
        {
            bfgSettings.set(kbfgRatingRatedCurrentVersion, Boolean.TRUE);
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(url,false);
        }
    }

//Methods for the Main Menu Start
//******************************
    public static void mainMenuRateApp() {
        //log the rate button has been tapped
        bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
        bfgReporting.sharedInstance().logDataIncrement( 25 );

        //launch the rate popup
        bfgRating.rateAppNow();
    }
//******************************
//Methods for the Main Menu END


    @Override
    public void onDismiss( DialogInterface dialog )
    {
        // A dismissal without a button press is treated as Cancel, so the user is marked as
        // declined.
        if( alertView != null )
        {
            if( alertView == dialog )
            {
                onRatingsButtonClicked( CANCEL_ID );
            }
        }
    }

    /**
     * Pixel widths for the message text, indexed by the screen resolution type.
     */
    private static final int kMaxWidth[] = { 450, 500, 550, 550 };
}
