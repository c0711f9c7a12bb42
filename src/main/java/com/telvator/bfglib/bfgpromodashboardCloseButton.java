package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * The close button of the windowed dashboard and the web browser: close.png of the resources zip
 * (close_pressed.png while pressed), or the word "Close" when the zip has no such image. It
 * carries RelativeLayout params from the start, which its parents cast and add rules to.
 */
public class bfgpromodashboardCloseButton extends ImageButton
{
	private static final String TAG = "bfgpromodashboardCloseButton";

	private static final String kCloseImage = "close.png";
	private static final String kClosePressedImage = "close_pressed.png";
	private static final String kCloseWord = "Close";
	private static final float kCloseWordSize = 20.0f;
	private static final int kCloseWordPadding = 6;

	public bfgpromodashboardCloseButton(Context context, ZipLoaderVM resourcesZipFile)
	{
		super(context);

		Drawable image = bfgpromodashboardBaseView.buttonDrawable(context, resourcesZipFile, kCloseImage, kClosePressedImage);
		if (image == null)
		{
			Log.d(TAG, "No close image, using the word");
			image = new BitmapDrawable(context.getResources(), drawWord(kCloseWord));
		}
		setImageDrawable(image);
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * White text on a dark grey box.
	 */
	private static Bitmap drawWord(String word)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(kCloseWordSize);

		int width = (int)Math.ceil(paint.measureText(word)) + 2 * kCloseWordPadding;
		int height = (int)Math.ceil(kCloseWordSize) + 2 * kCloseWordPadding;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY);
		canvas.drawText(word, kCloseWordPadding, height - kCloseWordPadding - paint.descent(), paint);
		return bitmap;
	}

	/**
	 * Places the button top pixels from the top and right pixels from the right of the view it
	 * is aligned to.
	 */
	public void positionButton(int top, int right)
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)getLayoutParams();
		lp.setMargins(0, top, right, 0);
		setLayoutParams(lp);
	}
}
