package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base of the views that take the dashboard's title place (the main title and the more games
 * promo). It keeps the two zip files and the screen state that subclasses lay themselves out by.
 */
public class bfgpromodashboardBaseView extends RelativeLayout
{
	private static final String TAG = "bfgpromodashboardBaseView";

	/**
	 * True when the screen is landscape; refreshed by update().
	 */
	protected boolean mLandscape;
	/**
	 * Screen resolution type, 0..3; the dashboard's size tables are indexed by it.
	 */
	protected int mResType;
	/**
	 * The publisher's zip, bfgpromodashboard_resources.zip (promo.png and the shared art).
	 */
	protected ZipLoaderVM mResourcesZipFile;
	/**
	 * The game's zip, bfgpromodashboard_gamespecific.zip (the title art).
	 */
	protected ZipLoaderVM mGameZipFile;

	public bfgpromodashboardBaseView(Context context)
	{
		super(context);
		update();
	}

	/**
	 * The dashboard passes its zips in the order (resources, game): the first argument is the
	 * publisher's zip, the second the game's.
	 */
	public void start(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameZipFile, View.OnClickListener listener)
	{
		Log.d(TAG, "start");
		mResourcesZipFile = resourcesZipFile;
		mGameZipFile = gameZipFile;
		update();
	}

	/**
	 * Reads the orientation and resolution type again.
	 */
	public void update()
	{
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();
	}

	/**
	 * Called by the dashboard after it has set this view's layout params for the orientation.
	 */
	public void onRearrangeViews()
	{
		update();
	}

	/**
	 * A button background from two images of a zip, the second shown while pressed. Null when
	 * the normal image is missing.
	 */
	static Drawable buttonDrawable(Context context, ZipLoaderVM zip, String normalName, String pressedName)
	{
		Bitmap normal = bfgUtils.loadImageFromZipFile(zip, normalName);
		if (normal == null)
		{
			return null;
		}
		StateListDrawable states = new StateListDrawable();
		Bitmap pressed = bfgUtils.loadImageFromZipFile(zip, pressedName);
		if (pressed != null)
		{
			states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(context.getResources(), pressed));
		}
		states.addState(new int[0], new BitmapDrawable(context.getResources(), normal));
		return states;
	}
}
