package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small "Loading..." panel that the dashboard shows over itself while a slow link opens. Its
 * cancel button, once enabled, hides the panel again.
 */
public class bfgpromodashboardLoadingView extends LinearLayout implements View.OnClickListener
{
	private static final String TAG = "bfgpromodashboardLoadingView";

	private static final int kPanelColor = 0xc0202020;
	private static final int kCornerRadius = 8;
	private static final int kPadding = 12;

	private TextView mText;
	private Button mCancelButton;

	/**
	 * Builds the panel: the text and a cancel button that starts out hidden.
	 */
	public bfgpromodashboardLoadingView(Context context)
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setPadding(kPadding, kPadding, kPadding, kPadding);

		GradientDrawable background = new GradientDrawable();
		background.setColor(kPanelColor);
		background.setCornerRadius(kCornerRadius);
		setBackgroundDrawable(background);

		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mCancelButton = new Button(context);
		mCancelButton.setOnClickListener(this);
		mCancelButton.setVisibility(View.GONE);
		addView(mCancelButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the texts, from the dashboard's string table.
	 */
	public void setup()
	{
		mText.setText(bfgStrings.stringFromKey("bfgpromodashboard/loading"));
		mCancelButton.setText(bfgStrings.stringFromKey("bfgpromodashboard/cancel"));
	}

	public void enableCancelButton(boolean enable)
	{
		mCancelButton.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		Log.d(TAG, "Loading canceled");
		setVisibility(View.INVISIBLE);
	}
}
