/*
 * Shows a promo image button on the more-games dashboard and keeps that image fresh from a promo
 * server. On start it builds the button, clears old cache entries, and asks the server for promo
 * JSON. It also shows at once whatever image the JSON cached in preferences points to, falling
 * back to promo.png in the resources zip. The server reply arrives through the
 * bfgURLConnectionListener callbacks, is checked for status OK, saved to preferences and turned
 * into a queue of image URLs downloaded one at a time into the external cache. When that queue
 * empties, the UI is refreshed on the handler's thread.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class bfgpromodashboardMoreGamesView extends bfgpromodashboardBaseView implements bfgURLConnectionListener 
{
	//-------------------------------------------------
	//
	//                  Constants
	//
	//-------------------------------------------------

	public static final int PROMOBUTTON_ID = 0x4001; 
	private static final String TAG = "bfgpromodashboardMoreGamesView";
	private static final String kMobileServicesStatusOK	= "OK";

	/**
	 * Bottom margin in portrait, indexed by mResType, so mResType must stay within 0 to 3; the
	 * first entry gives no margin.
	 */
	private static final int[] kBottomMargin			= {0, 6, 6, 6};

	//-------------------------------------------------
	//
	//                  Members
	//
	//-------------------------------------------------

	private bfgURLConnection mPromoURLRequest;
	/**
	 * Connection for the image being fetched; callbacks compare against this and mPromoURLRequest
	 * by identity to route data, and each is set to null once its load finishes.
	 */
	private bfgURLConnection mImageURLRequest;

	private ImageButton      promoButton;

	/**
	 * Created with the view, so posted work runs on the looper of the thread that constructed it.
	 */
	private Handler          mHandler                  = new Handler();

	/**
	 * Body of the promo reply, replaced by each data callback and cleared after a successful
	 * parse.
	 */
	private byte[]           responseData;
	private byte[]           imageResponseData;
	/**
	 * Promo settings in use: first the copy cached in preferences under promoJSON, later the
	 * latest server reply whose status is OK.
	 */
	private Hashtable<String, Object> jsonDictionary;

	/**
	 * pic_time from the cached JSON, compared with the server's pic_time to decide whether cached
	 * images can be reused.
	 */
	private int              lastPicTime;

	/**
	 * Image URLs still to fetch; the head is the download in progress and is removed only after
	 * its bytes are written.
	 */
	private Vector<String>   imagesToDownload          = new Vector<String>();

	//-------------------------------------------------
	//
	//                    Main
	//
	//-------------------------------------------------

	public bfgpromodashboardMoreGamesView(Context context) {

		super(context);
	}
	
	@Override
	public void start(final ZipLoaderVM resourcesZipFile, final ZipLoaderVM gameZipFile, final View.OnClickListener listener) {
		
		super.start(resourcesZipFile, gameZipFile, listener);

		//
		// Promo button
		//
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// In landscape the button is pinned to the top; in portrait only horizontal centring
		// applies.
		if(mLandscape) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		promoButton = new ImageButton(this.getContext());
		promoButton.setScaleType(ImageView.ScaleType.FIT_START);
		promoButton.setAdjustViewBounds(true);
		promoButton.setId(PROMOBUTTON_ID);
		promoButton.setOnClickListener(listener);
		// Resource 0 clears the default button background so only the bitmap shows.
		promoButton.setBackgroundResource(0);
		promoButton.setLayoutParams(lp);

		this.addView(promoButton);

		//
		// Request data for a main menu dashboard page and set to UI.
		//
		removeOldDocumentFiles();
		// Order matters: requestData loads the cached JSON into jsonDictionary before firing the
		// network request, so updateUI can show the cached image right away instead of waiting for
		// the server.
		requestData();
		updateUI();
	}

	/**
	 * For each of the image and image-landscape keys present in the cached JSON, removes the
	 * cache-dir entry named after that key with deleteDirectory.
	 */
	public void removeOldDocumentFiles() {

		Hashtable<String, Object> dict = bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);
		if (dict != null) {
			String[] propertyNames = {"image", "image-landscape"};

			for (String property : propertyNames) {

				String path = (String) dict.get(property);	

				if (path != null) {
					// find the file in the cache dir and delete it
					String filePath = bfgUtils.getExternalCachePath() + "/" + property;
					File file = new File(filePath);

					if (file.exists()) {
						bfgUtils.deleteDirectory(file);
					}			
				}

			}
		}
	}

	/**
	 * Loads the cached promo JSON and its pic_time, then starts the promo request; the reply is
	 * handled later in connectionDidFinishLoading.
	 */
	public void requestData() {

		// grab cached data from prefs
		Hashtable<String, Object> dict = bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);
		if (dict != null) {
			jsonDictionary = dict; 

			// pic_time is read only when the key exists, so otherwise lastPicTime keeps its
			// previous value, initially 0.
			if (jsonDictionary.get("pic_time") != null) {
				lastPicTime = bfgUtils.readIntFromDictionary(jsonDictionary, "pic_time", 0);
			}
		}

		String urlstring   = "VAR_SERVER/3/promo.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE&resolution=VAR_RESOLUTION";
		// Fills the VAR_ placeholders before the request is sent.
		urlstring          = bfgUtils.replaceURLKeywords(urlstring);

		Log.d(TAG, "bfgMoreGames urlString: " + urlstring);

		mPromoURLRequest = new bfgURLConnection(urlstring, this);
		mPromoURLRequest.start();
	}

	/**
	 * Picks the image for the current orientation and loads it from the external cache by the
	 * URL's last path component. It falls back to promo.png in the resources zip when no URL is
	 * chosen or the cached file doesn't load.
	 */
	public void updateUI() {
		// if we have a promo image then try to load it from the cache
		String remoteUrl = null;

		if (jsonDictionary != null) {

			// With both keys, landscape uses image-landscape and portrait uses image; without
			// image-landscape, image is used only in landscape. Example: portrait with only image
			// set leaves remoteUrl null, so promo.png is shown.
			if (jsonDictionary.get("image-landscape") != null) {

				if (mLandscape) {
					remoteUrl = (String) jsonDictionary.get("image-landscape");
				}
				else {
					remoteUrl = (String) jsonDictionary.get("image");
				}
			} else {

				// If nothing landscape only use image if in landscape
				if (mLandscape) {	
					remoteUrl = (String) jsonDictionary.get("image");
				}
			}

		}
		Bitmap promoImage = null;
		if (remoteUrl != null && remoteUrl.length() > 0) {
			String lastPathComponent = bfgUtils.lastPathComponent(remoteUrl);

			if (lastPathComponent != null) {
				String filePath = bfgUtils.getExternalCachePath() + "/" + lastPathComponent;
				promoImage = bfgUtils.loadImageFromPath(filePath);
			}
		}

		if (promoImage==null) {

			promoImage = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "promo.png");
		} 

		promoButton.setImageBitmap(promoImage);
		promoButton.setPadding(0, 0, 0, 0);

	}

	//-------------------------------------------
	//
	//             Image Cache
	//
	//-------------------------------------------

	public void updateImageCache() {

		// Parses the promo reply; only when its status is OK does it queue images needing a fetch,
		// adopt and persist the new JSON and start the first download, otherwise the cached state
		// stays as it was.
		Log.d(TAG, "begin updateImageCache");

		String responseString = null;
		try{
			// A null responseData or a bad encoding throws here; the catch leaves responseString
			// null so nothing is parsed.
			responseString = new String(responseData, "UTF-8");
			Log.d(TAG, "responseString = "+responseString);
		} catch (Exception e) {
			Log.d(TAG, "Exception encountered converting response data to string");
		}


		Hashtable<String, Object> newJSON = null;

		if (responseString != null) {
			newJSON = bfgSettings.readFromJSON(responseString, null);
		}

		boolean success = false;

		if (newJSON != null) {
			Log.d(TAG, "More Games New Dictionary: "+newJSON.toString());

			String status = (String)newJSON.get("status");

			if(status!=null && status.equals(kMobileServicesStatusOK)) {
				success = true;
			} 

			Log.d(TAG, String.format("promo.php failed with response: %s", status));			
		}

		if (success) {

			String basePath = (String) newJSON.get("basepath");

			// If there's an image then check cache
			if (newJSON.get("image") != null) {
				// Each image URL is basepath plus the relative name, and both images are checked
				// against the same pic_time.
				saveDataInCaches((basePath + (String)newJSON.get("image")), bfgUtils.readNumberFromDictionary(newJSON, "pic_time"));
			}

			// If there's a landscape image then check cache
			if (newJSON.get("image-landscape") != null) {
				saveDataInCaches((basePath + (String)newJSON.get("image-landscape")), bfgUtils.readNumberFromDictionary(newJSON, "pic_time"));
			}

			jsonDictionary = newJSON;
			Log.d(TAG, "newJson = "+(newJSON));
			// When nothing is queued, the new dictionary is shown only at the next updateUI call,
			// such as from onRearrangeViews.
			responseData = null;

			// save to preferences
			bfgUtils.writeToPrefs(bfgManager.getParentViewController(), "promoJSON", jsonDictionary);

			// start downloading images
			if (imagesToDownload.size() > 0) {
				// Only the first URL is started here; imageDownloadComplete chains the rest one at
				// a time.
				mImageURLRequest = new bfgURLConnection(imagesToDownload.get(0), this);
				mImageURLRequest.start();
			}

			Log.d(TAG, "end updateImageCache...");
			
			
		}
	}

	/**
	 * Queues url unless a cached copy may be reused, which needs remoteTime equal to lastPicTime
	 * and the file named by the URL's last path component to exist. Example: lastPicTime 5 and
	 * remote 6 queue the URL even if the file exists; both 5 queue it only when the file is
	 * missing.
	 */
	public void saveDataInCaches(String url, Number remoteTime) {

		File cachedFile = null;

		if (url != null) {

			String lastPathComponent = bfgUtils.lastPathComponent(url);

			String filePath = bfgUtils.getExternalCachePath() + "/" + lastPathComponent;

			// only reuse the cached file if the picture time is unchanged
			if (lastPicTime == remoteTime.intValue()) {
				cachedFile = new File(filePath);
				Log.d(TAG, "More Games saveDataInCaches - cached file used");
			}

			if (cachedFile == null || !cachedFile.exists()) {
				imagesToDownload.add(url);
			}
		}
	}

	//-------------------------------------------------
	//
	//              JSON Communication
	//
	//-------------------------------------------------

	private void requestComplete() {		
		//
		// Save new data
		//
		updateImageCache();
	}

	/**
	 * Writes the finished download to the cache under the head URL's last path component, drops
	 * that URL and starts the next. After the last one it re-reads the orientation and redraws.
	 * When no data was received, nothing is written and the queue does not advance.
	 */
	private void imageDownloadComplete() {

		if(imageResponseData != null) {

			Log.d(TAG, "More Games saveDataInCaches - new file downloaded");

			// save the file into the caches directory
			String lastPathComponent = bfgUtils.lastPathComponent(imagesToDownload.get(0));

			String filePath = bfgUtils.getExternalCachePath() + "/" + lastPathComponent;
			bfgUtils.writeDataToExternalFile(imageResponseData, filePath);

			// remove the url from the list
			imagesToDownload.remove(0);

			// grab the next url and retrieve
			if (imagesToDownload.size() > 0) {
				mImageURLRequest = new bfgURLConnection(imagesToDownload.get(0), this);
				mImageURLRequest.start();
			} else {

				// Posting runs the UI work on mHandler's thread rather than inside the connection
				// callback.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mLandscape = bfgUtils.sharedInstance().isLandscape();
						updateUI();
					}
				});
			}			
		}
	}

	//-------------------------------------------------
	//
	//               Events and Delegate
	//
	//-------------------------------------------------
	@Override
	public void onRearrangeViews() {

		// Refreshes the image for the orientation, then sets margins; the cast needs this view to
		// hold RelativeLayout params.
		super.update();

		updateUI();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.getLayoutParams();
		if(mLandscape) {
			lp.setMargins(0, 0, 0, 0);
		}
		else {
			lp.setMargins(0, 0, 0, kBottomMargin[mResType]);
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		this.setLayoutParams(lp);
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, int statusCode) {
		// do nothing
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) {
		// Routes by identity; each call replaces the stored bytes rather than appending to them.
		if(connection == mPromoURLRequest) {
			Log.d(TAG, "received mPromoURLRequest: " +mPromoURLRequest);
			responseData = data;
		}
		else if(connection == mImageURLRequest) {
			Log.d(TAG, "received mImageURLRequest " +mImageURLRequest);
			imageResponseData = data;
		}
		else {
			Log.d(TAG, "Unexpected URL connection data response");
		}
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, String errorString) {

		if(connection == mPromoURLRequest) {
			Log.d(TAG, "Failed to retrieve updated promo information");
		}	
		else if(connection == mImageURLRequest) {
			Log.d(TAG, "Failed to retrieve updated promo images");
		}
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {

		Log.d(TAG, "connectionDidFinishLoading called, connection = "+connection);

		//
		// Main menu promo information
		//	
		if(connection ==  mPromoURLRequest) {
			// Cleared before processing, so a later callback from this connection no longer
			// matches and is logged as unexpected.
			mPromoURLRequest = null;
			requestComplete();
		}	
		else if(connection == mImageURLRequest) {
			// Cleared first so imageDownloadComplete can assign the next download's connection.
			mImageURLRequest = null;
			imageDownloadComplete();
		}
		else {
			// Something else is up
			Log.d(TAG, "Unexpected URL connection completed");
		}
	}
}
