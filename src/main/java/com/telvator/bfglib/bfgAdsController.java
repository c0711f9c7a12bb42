package com.telvator.bfglib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A banner laid over an activity's content showing the publisher's own ads from bfgAdManager. A
 * tap opens the shown ad's url with bfgManager.navigateToURL(url, true). With several ads the
 * banner moves on to the next one every AD_ROTATION_INTERVAL milliseconds while not paused.
 * All methods run on the main thread.
 */
public class bfgAdsController
{
	private static final String TAG = "bfgAdsController";

	/** location: banner at the top of the activity; any other value puts it at the bottom */
	public static final int AD_LOCATION_TOP = 0;

	/** Banner size in dp; the image is scaled to fit, centred */
	private static final int AD_WIDTH_DP = 320;
	private static final int AD_HEIGHT_DP = 50;
	private static final long AD_ROTATION_INTERVAL = 15000;

	private Activity mActivity;
	private int mLocation;
	private ImageButton mAdButton;
	private Vector<Hashtable<String, Object>> mAds;
	private int mCurrentAd;
	private boolean mPaused;
	private Handler mHandler;

	private Runnable mRotateAd = new Runnable()
	{
		@Override
		public void run()
		{
			mCurrentAd = (mCurrentAd + 1) % mAds.size();
			showCurrentAd();
			scheduleRotation();
		}
	};

	public void initWithActivity(Activity activity, int orientation, int location)
	{
		Log.d(TAG, "initWithActivity orientation = " + orientation + ", location = " + location);
		mActivity = activity;
		mLocation = location;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Adds the banner over the activity and shows the first ad.
	 */
	public void start()
	{
		float density = mActivity.getResources().getDisplayMetrics().density;
		int gravity = Gravity.CENTER_HORIZONTAL | ((mLocation == AD_LOCATION_TOP) ? Gravity.TOP : Gravity.BOTTOM);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				(int) (AD_WIDTH_DP * density), (int) (AD_HEIGHT_DP * density), gravity);

		mAdButton = new ImageButton(mActivity);
		mAdButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Removes the default button background so only the banner shows.
		mAdButton.setBackgroundResource(0);
		mAdButton.setPadding(0, 0, 0, 0);
		mAdButton.setContentDescription("Ad");
		mAdButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				adClicked();
			}
		});
		mActivity.addContentView(mAdButton, lp);

		NSNotificationCenter.defaultCenter().addObserver(this,
				"notification_ads_updated", bfgAdManager.BFG_NOTIFICATION_ADS_UPDATED, null);

		loadAds();
	}

	/**
	 * Stops the rotation and removes the banner from the activity.
	 */
	public void destroy()
	{
		mHandler.removeCallbacks(mRotateAd);
		if (NSNotificationCenter.defaultCenter() != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}
		if (mAdButton != null)
		{
			ViewGroup parent = (ViewGroup) mAdButton.getParent();
			if (parent != null)
			{
				parent.removeView(mAdButton);
			}
			mAdButton = null;
		}
		mActivity = null;
	}

	public void showAds()
	{
		mAdButton.setVisibility(View.VISIBLE);
	}

	public void hideAds()
	{
		mAdButton.setVisibility(View.GONE);
	}

	/**
	 * Stops the rotation while the activity is paused.
	 */
	public void pause(Class<?> activity)
	{
		Log.d(TAG, "pause " + activity);
		mPaused = true;
		mHandler.removeCallbacks(mRotateAd);
	}

	/**
	 * Restarts the rotation.
	 */
	public void resume(Class<?> activity)
	{
		Log.d(TAG, "resume " + activity);
		mPaused = false;
		scheduleRotation();
	}

	/**
	 * bfgAdManager has loaded a new ad package; starts over with its ads.
	 */
	public void notification_ads_updated(NSNotification notification)
	{
		// The notification may arrive after destroy.
		if (mAdButton != null)
		{
			loadAds();
		}
	}

	private void loadAds()
	{
		mAds = bfgAdManager.sharedInstance().getAds();
		mCurrentAd = 0;
		Log.d(TAG, "showing " + mAds.size() + " ads");
		showCurrentAd();
		scheduleRotation();
	}

	private void showCurrentAd()
	{
		if (mAds.size() > 0)
		{
			mAdButton.setImageBitmap(bfgAdManager.sharedInstance().loadAdImage(mAds.get(mCurrentAd)));
		}
		else
		{
			mAdButton.setImageBitmap(null);
		}
	}

	private void scheduleRotation()
	{
		mHandler.removeCallbacks(mRotateAd);
		if (!mPaused && mAds.size() > 1)
		{
			mHandler.postDelayed(mRotateAd, AD_ROTATION_INTERVAL);
		}
	}

	private void adClicked()
	{
		if (mAds.size() > 0)
		{
			Object url = mAds.get(mCurrentAd).get("url");
			Log.d(TAG, "ad tapped, url = " + url);
			if (url != null)
			{
				bfgManager.sharedInstance().navigateToURL(url.toString(), true);
			}
		}
	}
}
