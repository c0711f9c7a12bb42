package com.telvator.bfglib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout with a top-to-bottom gradient background. The dashboard shows it when it has
 * no background image.
 */
public class GradientRelativeLayout extends RelativeLayout
{
	private static final int kTopColor = 0xff2a4a7a;
	private static final int kBottomColor = 0xff0a1428;

	public GradientRelativeLayout(Context context)
	{
		super(context);
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { kTopColor, kBottomColor }));
	}
}
