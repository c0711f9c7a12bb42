package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * The library's own browser: a WebView on the page given to initWithStartPage, with a close
 * button in the top right corner. Back goes back through the pages seen here, and closes the
 * browser from the first one.
 */
public class bfgWebBrowser extends Activity implements View.OnClickListener
{
	private static final String TAG = "bfgWebBrowser";

	private static String z_startPage = null;
	private static ZipLoaderVM z_resourcesZipFile = null;

	private WebView mWebView;

	/**
	 * Sets the page the next bfgWebBrowser opens; the zip gives the close button its image.
	 */
	public static void initWithStartPage(String url, ZipLoaderVM resourcesZipFile)
	{
		Log.d(TAG, "initWithStartPage: " + url);
		z_startPage = url;
		z_resourcesZipFile = resourcesZipFile;
	}

	/**
	 * Forgets the start page and zip; bfgManager calls it when it shuts down. Not named destroy():
	 * Context has a (hidden) instance destroy() in API 34+, and a static method may not hide it.
	 */
	public static void clearStartPage()
	{
		z_startPage = null;
		z_resourcesZipFile = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout rootLayout = new RelativeLayout(this);

		mWebView = new WebView(this);
		// Links open inside this view rather than in another browser.
		mWebView.setWebViewClient(new WebViewClient());
		rootLayout.addView(mWebView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		bfgpromodashboardCloseButton closeButton = new bfgpromodashboardCloseButton(this, z_resourcesZipFile);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setOnClickListener(this);
		rootLayout.addView(closeButton, rlp);

		setContentView(rootLayout);

		Log.d(TAG, "Loading " + z_startPage);
		if (z_startPage != null)
		{
			mWebView.loadUrl(z_startPage);
		}
		bfgManager.activityCreated(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		bfgManager.resume(getClass());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		bfgManager.pause(getClass());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mWebView != null)
		{
			mWebView.destroy();
			mWebView = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			close();
		}
	}

	@Override
	public void onClick(View v)
	{
		close();
	}

	private void close()
	{
		Log.d(TAG, "close");
		finish();
		bfgManager.activityFinished(getClass());
		bfgManager.sharedInstance().removeWebBrowser();
	}
}
