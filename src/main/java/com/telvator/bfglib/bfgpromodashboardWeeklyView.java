package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows the active weekly deal of bfgpromodashboardWeeklyDealManager: its image as a button (id
 * 4100) and a text button (id 4101). Both report to the dashboard's listener, which calls
 * dealClicked. With no active deal the view stays hidden.
 */
public class bfgpromodashboardWeeklyView extends RelativeLayout
{
	private static final String TAG = "bfgpromodashboardWeeklyView";

	public static final int DEALIMAGE_ID = 4100;
	public static final int DEALBUTTON_ID = 4101;

	private static final String kButtonImage = "button.png";
	private static final String kButtonPressedImage = "button_pressed.png";

	/**
	 * Space between the deal image and the text button, indexed by the resolution type.
	 */
	private static final int kButtonMargin[] = {4, 6, 8, 8};

	private bfgpromodashboardWeeklyDealManager mDealManager;
	private bfgpromodashboardWeeklyDeal mDeal;

	private ImageButton mDealImage;
	private Button mDealButton;

	public bfgpromodashboardWeeklyView(Context context)
	{
		super(context);
	}

	/**
	 * The deal art is the publisher's: the image comes from the icon package folder when the
	 * package has it, else from the resources zip. The game zip is not used.
	 */
	public void setup(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameZipFile, View.OnClickListener listener)
	{
		mDealManager = new bfgpromodashboardWeeklyDealManager();
		mDeal = mDealManager.getActiveDeal();
		Log.d(TAG, "setup: active deal = " + (mDeal != null ? mDeal.symbolicname : null));

		mDealImage = new ImageButton(getContext());
		mDealImage.setId(DEALIMAGE_ID);
		mDealImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mDealImage.setAdjustViewBounds(true);
		mDealImage.setBackgroundResource(0);
		mDealImage.setPadding(0, 0, 0, 0);
		mDealImage.setOnClickListener(listener);
		addView(mDealImage);

		mDealButton = new Button(getContext());
		mDealButton.setId(DEALBUTTON_ID);
		mDealButton.setText(bfgStrings.stringFromKey("bfgpromodashboard/weeklydeal_button"));
		Drawable background = bfgpromodashboardBaseView.buttonDrawable(getContext(), resourcesZipFile, kButtonImage, kButtonPressedImage);
		if (background != null)
		{
			mDealButton.setBackgroundDrawable(background);
		}
		mDealButton.setOnClickListener(listener);
		addView(mDealButton);

		if (mDeal != null)
		{
			mDealImage.setImageBitmap(loadDealImage(resourcesZipFile));
			setVisibility(View.VISIBLE);
		}
		else
		{
			setVisibility(View.GONE);
		}
	}

	private Bitmap loadDealImage(ZipLoaderVM resourcesZipFile)
	{
		if (mDeal.image == null)
		{
			return null;
		}
		return bfgIconManager.sharedInstance().loadImageUseDefault(mDeal.image, resourcesZipFile);
	}

	/**
	 * Sets the left and top margins of the layout params the dashboard gave this view.
	 */
	public void setMargins(int left, int top)
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)getLayoutParams();
		lp.setMargins(left, top, 0, 0);
		setLayoutParams(lp);
	}

	/**
	 * Landscape stacks the text button under the image; portrait puts it to the image's right.
	 */
	public void onRearrangeViews()
	{
		boolean landscape = bfgUtils.sharedInstance().isLandscape();
		int resType = bfgUtils.sharedInstance().getScreenResolutionType();

		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (landscape)
		{
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonParams.addRule(RelativeLayout.BELOW, DEALIMAGE_ID);
			buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonParams.setMargins(0, kButtonMargin[resType], 0, 0);
		}
		else
		{
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonParams.addRule(RelativeLayout.RIGHT_OF, DEALIMAGE_ID);
			buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonParams.setMargins(kButtonMargin[resType], 0, 0, 0);
		}
		mDealImage.setLayoutParams(imageParams);
		mDealButton.setLayoutParams(buttonParams);
	}

	/**
	 * Opens the active deal's url.
	 */
	public void dealClicked()
	{
		if (mDeal != null)
		{
			Log.d(TAG, "dealClicked: " + mDeal.url);
			bfgManager.sharedInstance().navigateToURL(mDeal.url, false);
		}
	}

	/**
	 * The dashboard is going away: the deal takes no more taps.
	 */
	public void preDestroy()
	{
		if (mDealImage != null)
		{
			mDealImage.setOnClickListener(null);
			mDealButton.setOnClickListener(null);
		}
	}

	public void destroy()
	{
		preDestroy();
		if (mDealImage != null)
		{
			mDealImage.setImageBitmap(null);
		}
		removeAllViews();
		mDealImage = null;
		mDealButton = null;
		mDeal = null;
		mDealManager = null;
	}
}
