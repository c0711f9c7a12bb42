package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The icons of the publisher's other games, laid out in rows. The list is icons.json of the icon
 * package (bundled asset as fallback): {"icons": [{"name": ..., "url": ..., "image": ...}, ...]}.
 * Each icon's image comes from the icon package folder, else from the resources zip; an icon
 * with no image is left out. A tap opens the icon's url.
 */
public class bfgpromodashboardGameIconsView extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = "bfgpromodashboardGameIconsView";

	private static final String kIconsFile = "icons.json";
	private static final String kIconsKey = "icons";

	/**
	 * Icons get consecutive ids from here, so the rows can be laid out relative to each other.
	 */
	private static final int ICON_ID_BASE = 0x00004200;

	/**
	 * Icon side and the space between icons, indexed by the resolution type.
	 */
	private static final int kIconSizes[] = {48, 64, 72, 72};
	private static final int kIconSpacing[] = {6, 10, 12, 12};
	private static final int kIconsPerRowLandscape = 3;
	private static final int kIconsPerRowPortrait = 4;

	private Vector<ImageButton> mIcons = new Vector<ImageButton>();

	public bfgpromodashboardGameIconsView(Context context)
	{
		super(context);
	}

	public void start()
	{
		Hashtable<String,Object> json = bfgIconManager.sharedInstance().loadJSONUseDefaultOnException(kIconsFile);
		Vector<?> icons = (json != null) ? (Vector<?>)json.get(kIconsKey) : null;
		if (icons == null)
		{
			Log.d(TAG, "No icons");
			return;
		}

		ZipLoaderVM resourcesZipFile = bfgManager.sharedInstance().gdnZipFile();
		for (Object entry : icons)
		{
			Hashtable<?,?> icon = (Hashtable<?,?>)entry;
			String name = (String)icon.get("name");
			String url = (String)icon.get("url");
			String imageName = (String)icon.get("image");

			Bitmap image = (imageName != null) ? bfgIconManager.sharedInstance().loadImageUseDefault(imageName, resourcesZipFile) : null;
			if (image == null)
			{
				Log.d(TAG, "No image for icon " + name);
				continue;
			}

			ImageButton button = new ImageButton(getContext());
			button.setId(ICON_ID_BASE + mIcons.size());
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setBackgroundResource(0);
			button.setPadding(0, 0, 0, 0);
			button.setImageBitmap(image);
			button.setContentDescription(name);
			button.setTag(url);
			button.setOnClickListener(this);
			addView(button);
			mIcons.add(button);
		}
		Log.d(TAG, "start: " + mIcons.size() + " icons");
	}

	/**
	 * Rows of three icons in landscape, four in portrait.
	 */
	public void onRearrangeViews()
	{
		boolean landscape = bfgUtils.sharedInstance().isLandscape();
		int resType = bfgUtils.sharedInstance().getScreenResolutionType();
		int perRow = landscape ? kIconsPerRowLandscape : kIconsPerRowPortrait;
		int size = kIconSizes[resType];
		int spacing = kIconSpacing[resType];

		for (int i = 0; i < mIcons.size(); ++i)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
			int column = i % perRow;
			if (column > 0)
			{
				lp.addRule(RelativeLayout.RIGHT_OF, ICON_ID_BASE + i - 1);
			}
			if (i >= perRow)
			{
				lp.addRule(RelativeLayout.BELOW, ICON_ID_BASE + i - perRow);
			}
			lp.setMargins(column > 0 ? spacing : 0, i >= perRow ? spacing : 0, 0, 0);
			mIcons.get(i).setLayoutParams(lp);
		}
	}

	@Override
	public void onClick(View v)
	{
		String url = (String)v.getTag();
		Log.d(TAG, "Icon clicked: " + url);
		bfgManager.sharedInstance().navigateToURL(url, false);
	}

	public void destroy()
	{
		for (ImageButton button : mIcons)
		{
			button.setOnClickListener(null);
			button.setImageBitmap(null);
		}
		mIcons.clear();
		removeAllViews();
	}
}
