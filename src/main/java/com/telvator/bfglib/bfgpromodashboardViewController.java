/*
 * Builds a full-screen promotional dashboard activity entirely in code, filling it from two zip
 * bundles held by the shared manager. onCreate reads the windowed mode, resolution class and
 * orientation, builds the view tree, and then does more only if both bundles are present. In that
 * case it starts the title, sets up the child views, loads the background and applies the layout
 * for the current orientation. Otherwise it only asks the manager to continue. Orientation changes
 * re-run the layout on the existing views, and onClick turns clicks on the backdrop, close button
 * and title buttons into finishing and reporting calls.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class bfgpromodashboardViewController extends Activity implements View.OnClickListener
{
	private static final String TAG = "bfgpromodashboardViewController";
	
	private bfgpromodashboardCloseButton mCloseButton;
	private RelativeLayout mContentWrapper;
	private RelativeLayout mRootLayout;
	private RelativeLayout mMainTitleWrapper;
	private RelativeLayout mWindowFrame;
	private RelativeLayout mCenterContent;
	private RelativeLayout mRootLayoutContainer;
	
	/**
	 * These come from the manager before createViews runs, because the close button is built with
	 * mResourcesZipFile. If either is null, onCreate skips populating the views.
	 */
	private ZipLoaderVM mResourcesZipFile;
	private ZipLoaderVM mGameSpecificZipFile;
	
	private boolean mLandscape;
	private boolean mIsWindowed;
	/**
	 * Resolution class used as the row index into every per-resolution table below. Each table has
	 * four rows, so it must be 0 to 3.
	 */
	private int mResType;
	
	private bfgpromodashboardWeeklyView mWeeklyView;
	private bfgpromodashboardGameIconsView mGameIconsView;
	
	private GradientRelativeLayout mBackgroundGradient;
	private bfgpromodashboardLoadingView mLoadingView;
	
	private ImageView mBackgroundImageView;
	
	/**
	 * Protected and created only when still null. A subclass can therefore supply its own title in
	 * onInitDashboard, which runs before createViews.
	 */
	protected bfgpromodashboardBaseView mMainTitle;
	
	protected boolean mOnlyDismissDashboard;
	/**
	 * onStart sets this to true. onBackPressed closes all activities only when it is false.
	 */
	protected boolean onlyDismissDashboard;
	
	/**
	 * Subtracted from the title wrapper's bottom padding in landscape.
	 */
	private static final int kBottomDropShadowHeight = 14;

	/**
	 * Rows are indexed by mResType. Widths set the landscape title column, and heights set the
	 * portrait title band.
	 */
	protected static final int kTitleHeights[] = {167, 296, 320, 320};
	protected static final int kTitleWidths[] = {232, 257, 284, 284};
	
	/**
	 * Only the first column is read, as the weekly view's left margin. The top value comes from
	 * the computed padding instead.
	 */
	protected static final int kWeeklyViewMargins[][] = { {3, 25, 0, 0}, {27, 37, 0, 0}, {32, 41, 0, 0}, {32, 41, 0, 0} };
	
	protected static final int kWeeklyViewMarginTopPortrait[] = {30, 25, 35, 35};
	
	/**
	 * Left and top margins for the game icons view, indexed by mResType. Only the first two
	 * columns are read.
	 */
	private static final int kGameIconViewMarginsLandscape[][] = { {9, 0, 0, 0}, {32, 9, 0, 0}, {37, 13, 0, 0}, {37, 13, 0, 0} };
	protected static final int kGameIconViewMarginsPortrait[][] = { {4, 26, 0, 0}, {4, 11, 0, 0}, {4, 13, 0, 0}, {4, 13, 0, 0} };
	
	/**
	 * Frame padding on every side. getPadding counts it twice in each dimension.
	 */
	static final int kBorderWidth = 10;
	
	/**
	 * Width and height the dashboard aims for in each resolution class. getPadding turns them into
	 * centring padding.
	 */
	private static final int kDesiredDimensionsLandscape[][] = { {642, 360 }, { 747, 421 }, { 829, 467 }, { 829, 467} };
	private static final int kDesiredDimensionsPortrait[][] = { { 406, 662 }, { 463, 845 }, { 514, 863 }, { 514, 863 } };
	
	/**
	 * The RelativeLayout rules and the onClick switch both match on these ids, so they must stay
	 * distinct from the child views' ids.
	 */
	protected static final int ROOTLAYOUT_ID = 0x00009018;
	protected static final int MAINTITLEWRAPPER_ID = 0x00009019;
	protected static final int CLICKCATCHERVIEW_ID = 0x00009017;
	protected static final int WEEKLYVIEW_ID = 0x00009001;
	protected static final int GAMEICONSVIEW_ID = 0x00009003;
	protected static final int WINDOWFRAME_ID = 0x00009004;
	protected static final int PROMOFRAME_ID = 0x00009005;
	protected static final int GRADIENTVIEW_ID = 0x00009008;
	protected static final int CLOSEBUTTON_ID = 0x00009016;
	
	protected static final int MAINTITLEVIEW_ID = 0x00009002;
	
	protected static final int PROMOINTERIORLEFT_ID = 0x00009012;
	protected static final int PROMOINTERIORRIGHT_ID = 0x00009013;	
	protected static final int PROMOINTERIORCENTER_ID = 0x00009014;
	protected static final int PROMOINTERIORICONSTOP_ID = 0x00009015;
	protected static final int CENTER_CONTENT_ID = 0x00009020;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before createViews calls setContentView, because Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		bfgUtils.initialize();
		
		// Sets the manager's windowed flag that the next line reads, so it must come first.
		onInitDashboard();
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();		
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		
		mResourcesZipFile = bfgManager.sharedInstance().gdnZipFile();
		mGameSpecificZipFile = bfgManager.sharedInstance().gameZipFile();
		
		createViews();
			
		// Without both bundles the views stay built but empty, and the manager is told to
		// continue. The activity itself is not finished here.
		if (mResourcesZipFile != null && mGameSpecificZipFile != null)
		{
			if (mMainTitle != null)
			{
				mMainTitle.start(mResourcesZipFile, mGameSpecificZipFile, this);
			}
			
			// Order matters: children are set up first, then the background and frame are loaded,
			// then everything is positioned for the orientation.
			updateViews();
			layoutViews();
			rearrangeViews();
					
			bfgManager.activityCreated(this);
			preventSpuriousDraws();
		}
		else
		{
			bfgManager.sharedInstance().sendContinueMessage();
		}
	}
	
	/**
	 * Returning false from onPreDraw cancels a frame. Frames are skipped while the display's shape
	 * disagrees with mLandscape. For example, with mLandscape true, an 800x480 display draws but
	 * 480x800 does not.
	 */
	private void preventSpuriousDraws()
	{
		final bfgpromodashboardViewController self = this;
		
		mRootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
		{ 
			public boolean onPreDraw()
			{ 
				WindowManager wm = self.getWindowManager();
				Display d = wm.getDefaultDisplay();
				
				int width = d.getWidth();
				int height = d.getHeight();
				
				return (self.mLandscape && width > height)||(!self.mLandscape && height > width);
			}
		});
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("bfgpromodsahboardViewController","ourClass = " + getClass());
		// Reset on every start, so Back dismisses only this activity unless something sets the
		// flag to false afterwards.
		onlyDismissDashboard = true;
	}
	
	@Override
	public void onResume()
	{
        super.onResume();		
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter != null)
		{
			// Observers are registered under the method names below, so those strings must match
			// them. onPause removes them, so only a resumed dashboard reacts.
			notificationCenter.addObserver(this, "notification_linkshare_longdelay", "BFGLIB_NOTIFICATION_OPENLINKSHAREURL_LONGDELAY", null);
			notificationCenter.addObserver(this, "notification_linkshare_ended", "BFGLIB_NOTIFICATION_OPENLINKSHAREURL_ENDED", null);
		}
		bfgManager.resume(getClass());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter != null)
		{
			notificationCenter.removeObserver(this);
		}
		bfgManager.pause(getClass());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mWeeklyView != null)
		{
			mWeeklyView.destroy();
		}
		if (mGameIconsView != null)
		{
			mGameIconsView.destroy();
		}		
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
        
        // Only mLandscape is refreshed. The windowed flag and mResType keep their onCreate values
        // while the existing views are rearranged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mLandscape = true;
            rearrangeViews();
            mRootLayout.invalidate();
        }	
        else
        {
        	 mLandscape = false;
             rearrangeViews();
             mRootLayout.invalidate();
        }	
        
        
    }
	
	/**
	 * Protected hook run before the views are built. The first showing is full screen and later
	 * ones are windowed, and each choice logs event 17 with its own tag.
	 */
	protected void onInitDashboard()
	{
		bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
		if (bfgManager.sharedInstance().isWindowed())
		{
			bfgReporting.sharedInstance().logData(17, "pm");
		}
		else
		{
			bfgReporting.sharedInstance().logData(17, "fs");
		}
	}
	
	protected void createViews()
	{
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mLandscape = bfgUtils.sharedInstance().isLandscape();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();	
		
		// The container holds the root, the close button and the loading view. The root holds the
		// background image and frame, and the frame holds the gradient and the centred content.
		// The title wrapper is attached later by rearrangeViews.
		mRootLayoutContainer = new RelativeLayout(this);
		
		mMainTitleWrapper = new RelativeLayout(this);
		mMainTitleWrapper.setId(MAINTITLEWRAPPER_ID);
		mMainTitleWrapper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		
		mRootLayout = new RelativeLayout(this);
		// Half-transparent black behind a windowed dashboard, opaque black when full screen.
		mRootLayout.setBackgroundColor(mIsWindowed ? 0x80000000 : 0xff000000);
		mRootLayout.setId(ROOTLAYOUT_ID);
		// A click on the backdrop reaches onClick as ROOTLAYOUT_ID and dismisses the dashboard.
		mRootLayout.setOnClickListener(this);
		
		mBackgroundImageView = new ImageView(this);
		mBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mBackgroundImageView.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams backgroundImageLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mRootLayout.addView(mBackgroundImageView, backgroundImageLayoutParams);
			
		mBackgroundGradient = new GradientRelativeLayout(this);
		mBackgroundGradient.setId(GRADIENTVIEW_ID);		
		
		mWindowFrame = new RelativeLayout(this);
		mWindowFrame.setId(WINDOWFRAME_ID);
		mWindowFrame.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
		
		mCenterContent = new RelativeLayout(this);
		mCenterContent.setId(CENTER_CONTENT_ID);
		
		mContentWrapper = new RelativeLayout(this);
		
		if (mMainTitle == null)
		{
			// The title is not attached here. rearrangeViews puts it in the wrapper or the content
			// wrapper, depending on orientation.
			mMainTitle = new bfgpromodashboardMainTitleView(this);
		}
		mMainTitle.setId(MAINTITLEVIEW_ID);
		if (mWeeklyView == null)
		{
			mWeeklyView = new bfgpromodashboardWeeklyView(this);
		}
		mWeeklyView.setId(WEEKLYVIEW_ID);
		mContentWrapper.addView(mWeeklyView);
		
		if (mGameIconsView == null)
		{
			mGameIconsView = new bfgpromodashboardGameIconsView(this);
		}
		mGameIconsView.setId(GAMEICONSVIEW_ID);
		
		mContentWrapper.addView(mGameIconsView);
		
		mRootLayoutContainer.addView(mRootLayout);
		
		mRootLayout.addView(mWindowFrame);
		// WINDOWFRAME_ID has no case in onClick, so clicks inside the frame are consumed without
		// dismissing.
		mWindowFrame.setOnClickListener(this);
		
		mWindowFrame.addView(mBackgroundGradient, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
		mCenterContent.addView(mContentWrapper, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mWindowFrame.addView(mCenterContent, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setContentView(mRootLayoutContainer);
		
		mCloseButton = new bfgpromodashboardCloseButton(this, mResourcesZipFile);
		mCloseButton.setId(CLOSEBUTTON_ID);
		mCloseButton.setOnClickListener(this);
		// Assumes the button's constructor already set RelativeLayout params. The rules anchor it
		// to the root's top-right corner, which works because both are children of the container.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mCloseButton.getLayoutParams();
		rlp.addRule(RelativeLayout.ALIGN_TOP,ROOTLAYOUT_ID);
		rlp.addRule(RelativeLayout.ALIGN_RIGHT,ROOTLAYOUT_ID);
		
		mCloseButton.setLayoutParams(rlp);
			
		mRootLayoutContainer.addView(mCloseButton, rlp);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Added last, so it draws over everything and stays centred. updateViews hides it until a
		// long-delay notification arrives.
		mLoadingView = new bfgpromodashboardLoadingView(this);
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		mRootLayoutContainer.addView(mLoadingView,params);
		
		setContentView(mRootLayoutContainer);
	}
	
	private void rearrangeViews()
	{	
		Bitmap backgroundBitmap = null;
			
		// Windowed mode uses background-win.png, from the game bundle when skinned. Full screen
		// uses background.png, from the game bundle when hasMinimumResolution(1) holds. A bitmap
		// hides the gradient; without one the gradient shows.
		if(bfgManager.sharedInstance().isWindowed()) 
		{
			backgroundBitmap = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");
		} 
		else 
		{
			backgroundBitmap = bfgUtils.loadImageFromZipFile(bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile, "background.png");
		}
				
		if (backgroundBitmap != null)
		{
			mBackgroundImageView.setImageBitmap(backgroundBitmap);
			mBackgroundImageView.setVisibility(View.VISIBLE);
			if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.INVISIBLE);
		}
		else
		{
			mBackgroundImageView.setVisibility(View.INVISIBLE);
			if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.VISIBLE);
		}
				
		int[] padding = null;
				
		// Example for landscape class 0 on an 800x480 screen: the padding is {69, 50, 69, 50}.
		// Windowed, the title wrapper gets top 25 and bottom 25-14=11. Full screen, it gets top 50
		// and bottom 36.
		if (mLandscape)
		{
			padding = getPadding(kDesiredDimensionsLandscape[mResType][0], kDesiredDimensionsLandscape[mResType][1]);
			if (mIsWindowed)			
			{
				mMainTitleWrapper.setPadding(0,padding[1]/2,0, (padding[1]/2) - kBottomDropShadowHeight);
			}
			else
			{
				mMainTitleWrapper.setPadding(0,padding[1],0, padding[1] - kBottomDropShadowHeight);
			}
		}
		else
		{
			padding = getPadding(kDesiredDimensionsPortrait[mResType][0], kDesiredDimensionsPortrait[mResType][1]);			
		}
		
		// Windowed mode splits each padding: half insets the root and half pads the content
		// sideways, giving 34 and 25 in the example. Full screen puts the whole horizontal padding
		// inside the content.
		if (mIsWindowed)
		{
			mRootLayout.setPadding(padding[0] / 2, padding[1] / 2, padding[2] / 2, padding[3] / 2);
			mCenterContent.setPadding(padding[0] / 2, 0, padding[2] / 2, 0);
			
			mCloseButton.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mCloseButton.getLayoutParams();
			
			mCloseButton.positionButton(padding[1] / 2, padding[2]/2);
			
			mCloseButton.setLayoutParams(rlp);
		
		}
		else
		{
			mRootLayout.setPadding(0, 0, 0, 0);
			mCenterContent.setPadding(padding[0], 0, padding[2], 0);
			mCloseButton.setVisibility(View.INVISIBLE);
		}
		
		// In landscape the title sits in a fixed-width column inside the title wrapper. The weekly
		// view goes to its right, with the game icons below the weekly view.
		if (mLandscape)
		{
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			
			mWeeklyView.setLayoutParams(rlp);
			if (mIsWindowed)
			{
				mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0],padding[1]/2);
			}
			else
			{
				mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0],padding[1]);
			}
				
			rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);		
			rlp.setMargins(kGameIconViewMarginsLandscape[mResType][0], kGameIconViewMarginsLandscape[mResType][1], 0, 0);
			rlp.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
			rlp.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(kTitleWidths[mResType],LayoutParams.FILL_PARENT );
			mMainTitle.setLayoutParams(rlp);
			// A view can have only one parent, so the title is detached from the content wrapper
			// before being added to the title wrapper.
			if (mContentWrapper.findViewById(MAINTITLEVIEW_ID) != null)
			{
				mContentWrapper.removeView(mMainTitle);
			}
			mMainTitleWrapper.addView(mMainTitle);
			if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) == null)
			{
				mContentWrapper.addView(mMainTitleWrapper);
			}
		}
		else //PORTRAIT
		{	
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, MAINTITLEVIEW_ID);
			
			mWeeklyView.setLayoutParams(rlp);
			mWeeklyView.setMargins(0, kWeeklyViewMarginTopPortrait[mResType]);
				
			rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
			rlp.setMargins(kGameIconViewMarginsPortrait[mResType][0], kGameIconViewMarginsPortrait[mResType][1], 0, 0);
			rlp.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
			mGameIconsView.setLayoutParams(rlp);
			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, kTitleHeights[mResType]);		
			mMainTitle.setLayoutParams(rlp);
			if (mMainTitleWrapper.findViewById(MAINTITLEVIEW_ID) != null)
			{
				mMainTitleWrapper.removeView(mMainTitle);
			}
			mContentWrapper.addView(mMainTitle);
			if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) != null)
			{
				mContentWrapper.removeView(mMainTitleWrapper);
			}			
			rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			mContentWrapper.setLayoutParams(rlp);
		}
		// Children are notified only after their layout params are final.
		mGameIconsView.onRearrangeViews();
		mMainTitle.onRearrangeViews();
		mWeeklyView.onRearrangeViews();
		mRootLayout.requestLayout();
	}
	
	private void updateViews()
	{
		if (mLoadingView != null)
		{
			mLoadingView.setup();
			// Set up, then hidden until notification_linkshare_longdelay shows it.
			mLoadingView.setVisibility(View.INVISIBLE);
		}
		if (mWeeklyView != null)
			mWeeklyView.setup(mResourcesZipFile, mGameSpecificZipFile,this);
		
		if (mGameIconsView != null)
			mGameIconsView.start();
	}
	
	public void notification_linkshare_longdelay(NSNotification notification)
	{
		if (mLoadingView != null)
		{
			// Shown with its cancel button enabled while a link open is slow.
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.enableCancelButton(true);
		}
	}
	
	/**
	 * Called by name from the notification center when a link-share open ends. It hides the
	 * loading view again.
	 */
	public void notification_linkshare_ended(NSNotification notification)
	{
		if (mLoadingView != null)
		{
			mLoadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void loadBackground()
	{
		Bitmap backgroundBitmap = null;
		
		if(bfgManager.sharedInstance().isWindowed()) 
		{
			backgroundBitmap = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");
		} 
		else 
		{
			backgroundBitmap = bfgUtils.loadImageFromZipFile(bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile, "background.png");
		}
		if (mBackgroundImageView != null)
		{
			if (backgroundBitmap != null)
			{
				mBackgroundImageView.setImageBitmap(backgroundBitmap);
				mBackgroundImageView.setVisibility(View.VISIBLE);
				if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.INVISIBLE);
			}
			else
			{
				mBackgroundImageView.setVisibility(View.INVISIBLE);
				if (mBackgroundGradient != null) mBackgroundGradient.setVisibility(View.VISIBLE);
			}
		}
		// The frame also contains the gradient and all content. If the nine-patch is missing, only
		// the root backdrop and the close button remain visible.
		if (mWindowFrame != null)
		{
			Drawable backgroundDrawable = bfgUtils.loadNinePatchFromZip(mResourcesZipFile, "promodashboard_frame.9.png");
			if (backgroundDrawable != null)
			{
				mWindowFrame.setBackgroundDrawable(backgroundDrawable);
				// Re-applied because setting a nine-patch background can replace the view's
				// padding with the drawable's own.
				mWindowFrame.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
			}	
			mWindowFrame.setVisibility(backgroundDrawable != null ? View.VISIBLE : View.INVISIBLE);
		}
		
	}
	
	private void layoutViews()
	{
		loadBackground();
	}
	
	@Override
	public void onBackPressed()
	{
		// The default handler finishes the activity. The manager then gets the report, and other
		// activities are closed only when onlyDismissDashboard is false.
		super.onBackPressed();
		bfgManager.activityFinished(getClass());
		if (mWeeklyView != null)
		{
			mWeeklyView.preDestroy();
		}
		Log.d(TAG,"onlyDismissDashboard = " + onlyDismissDashboard);
		if (onlyDismissDashboard == false) 
		{
			bfgManager.closeAllActivities();
		}
	}
	
	@Override
	public void onClick(View v) 
	{			
		Log.d(TAG,String.format("Clicked: %d",v.getId()));		
		// Button ids from the title and weekly views are matched alongside this activity's own
		// ids.
		switch(v.getId())
		{
			// Backdrop and close button dismiss the dashboard and also remove the more-games
			// entry.
			case ROOTLAYOUT_ID:
			case CLOSEBUTTON_ID:				
			{
				finish();
				bfgManager.activityFinished(getClass());
				bfgManager.sharedInstance().removeMoreGames();
				break;
			}
			// Each dismissing case calls finish before reporting the activity as finished.
			case bfgpromodashboardWeeklyView.DEALIMAGE_ID:
			case bfgpromodashboardWeeklyView.DEALBUTTON_ID:
			{
				mWeeklyView.dealClicked();
				break;
			}
			// Play and continue start the branding flow when it is enabled.
			case bfgpromodashboardMainTitleView.PLAYBUTTON_ID:
			case bfgpromodashboardMainTitleView.CONTINUEBUTTON_ID:
			{
				finish();
				bfgManager.activityFinished(getClass());
				if (bfgManager.usingBFGBranding())
				{
					bfgManager.sharedInstance().startBranding();
				}
				break;
			}
			case bfgpromodashboardMainTitleView.MAINMENUBUTTON_ID:
			{
				finish();
				bfgManager.activityFinished(getClass());
				// Main menu increments counter 23 and sends the main-menu message.
				bfgReporting.sharedInstance().logDataIncrement(23);
				bfgManager.sharedInstance().sendMainMenuMessage();
				break;
			}			
		};	
	}
		
	public int[] getPadding(int desiredWidth, int desiredHeight)
	{
		int screenWidth =0;
		int screenHeight =0;
		
		// Get the activity hosting this view
		Activity parentViewController = bfgManager.getParentViewController();
		
		if (parentViewController != null)
		{
			// Get the current screen dimensions
			Display display = parentViewController.getWindowManager().getDefaultDisplay();
			// Width is taken as the longer display side in landscape and the shorter in portrait,
			// whatever the display reports.
			int orientation = parentViewController.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				 screenWidth = Math.max(display.getHeight(),display.getWidth());
				 screenHeight = Math.min(display.getHeight(),display.getWidth());
			}
			else
			{
				 screenWidth = Math.min(display.getHeight(),display.getWidth());
				 screenHeight = Math.max(display.getHeight(),display.getWidth());
			}				
		}		
		
		// Integer halving drops odd pixels, so 139 gives 69. A screen smaller than the desired
		// size, or a missing parent activity (which leaves both sizes 0), gives negative padding.
		int hpadding = screenWidth - (desiredWidth + kBorderWidth*2);
		int vpadding = screenHeight - (desiredHeight + kBorderWidth*2);
						
		int[] padding = { hpadding/2, vpadding/2, hpadding/2, vpadding/2 };		
		return padding;
	}	
}
