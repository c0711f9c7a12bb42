package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The dashboard's title place: the game's title art from the game zip and the buttons that leave
 * the dashboard. The ids are the ones bfgpromodashboardViewController.onClick handles: play
 * (8194, shown the first time) and continue (8195, shown afterwards) both continue the game, and
 * main menu (8196) sends the main menu message.
 */
public class bfgpromodashboardMainTitleView extends bfgpromodashboardBaseView
{
	private static final String TAG = "bfgpromodashboardMainTitleView";

	public static final int PLAYBUTTON_ID = 8194;
	public static final int CONTINUEBUTTON_ID = 8195;
	public static final int MAINMENUBUTTON_ID = 8196;

	private static final int TITLEIMAGE_ID = 0x00002000;
	private static final int BUTTONS_ID = 0x00002001;

	private static final String kTitleImage = "title.png";
	private static final String kButtonImage = "button.png";
	private static final String kButtonPressedImage = "button_pressed.png";

	/**
	 * Space between the title art and the buttons, indexed by mResType.
	 */
	private static final int kButtonsMargin[] = {4, 8, 10, 10};

	private ImageView mTitleImage;
	private LinearLayout mButtons;

	public bfgpromodashboardMainTitleView(Context context)
	{
		super(context);
	}

	@Override
	public void start(ZipLoaderVM resourcesZipFile, ZipLoaderVM gameZipFile, View.OnClickListener listener)
	{
		super.start(resourcesZipFile, gameZipFile, listener);

		mTitleImage = new ImageView(getContext());
		mTitleImage.setId(TITLEIMAGE_ID);
		mTitleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mTitleImage.setAdjustViewBounds(true);
		mTitleImage.setImageBitmap(bfgUtils.loadImageFromZipFile(mGameZipFile, kTitleImage));
		addView(mTitleImage);

		mButtons = new LinearLayout(getContext());
		mButtons.setId(BUTTONS_ID);
		mButtons.setOrientation(LinearLayout.VERTICAL);
		addView(mButtons);

		// Play starts the game the first time; afterwards the dashboard comes back over a game in
		// progress and offers continue instead.
		boolean firstTime = bfgManager.sharedInstance().isFirstTime();
		addButton(PLAYBUTTON_ID, "bfgpromodashboard_maintitle/play", firstTime, listener);
		addButton(CONTINUEBUTTON_ID, "bfgpromodashboard_maintitle/continue", !firstTime, listener);
		addButton(MAINMENUBUTTON_ID, "bfgpromodashboard_maintitle/mainmenu", true, listener);

		Log.d(TAG, "start: firstTime = " + firstTime);
	}

	private void addButton(int id, String textKey, boolean visible, View.OnClickListener listener)
	{
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(bfgStrings.stringFromKey(textKey));
		Drawable background = buttonDrawable(getContext(), mGameZipFile, kButtonImage, kButtonPressedImage);
		if (background != null)
		{
			button.setBackgroundDrawable(background);
		}
		button.setOnClickListener(listener);
		button.setVisibility(visible ? View.VISIBLE : View.GONE);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 2, 0, 2);
		mButtons.addView(button, lp);
	}

	/**
	 * Landscape stacks the buttons under the title art; portrait puts them to the right of it.
	 */
	@Override
	public void onRearrangeViews()
	{
		super.onRearrangeViews();

		RelativeLayout.LayoutParams titleParams;
		RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (mLandscape)
		{
			titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			buttonsParams.addRule(RelativeLayout.BELOW, TITLEIMAGE_ID);
			buttonsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonsParams.setMargins(0, kButtonsMargin[mResType], 0, 0);
		}
		else
		{
			buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			buttonsParams.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonsParams.setMargins(kButtonsMargin[mResType], 0, 0, 0);

			titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleParams.addRule(RelativeLayout.LEFT_OF, BUTTONS_ID);
		}
		mTitleImage.setLayoutParams(titleParams);
		mButtons.setLayoutParams(buttonsParams);
	}
}
