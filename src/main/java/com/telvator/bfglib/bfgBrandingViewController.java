/*
 * Shows a timed slideshow of branding images read from a zip asset, then closes itself. onCreate
 * loads the zip through ZipLoaderVM and picks the image list for the screen's resolution class
 * from a JSON rules file. It shows the first image under a transparent full-screen button. The
 * Handler posts this activity as a Runnable. run calls updateBitmap, which slides the next image
 * in, and the end of that slide schedules the next run. Pauses and slides alternate until the
 * index passes the list's end and complete finishes the activity.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Vector;

public class bfgBrandingViewController extends Activity implements View.OnClickListener, Runnable, Animation.AnimationListener {
	
	private static final String BFGBRANDING_RESOURCE_FILENAME = "bfgbranding_resources.zip";
	private static final String BFGBRANDING_BRANDING_RULES = "branding.json";
	/**
	 * Pause in milliseconds between an image settling and the next slide. With kAnimTime, three
	 * images run like this: slides from 500 to 1500 and from 2000 to 3000, and the run at 3500
	 * completes.
	 */
	private static final int kTimePerImage = 500;
	private static final int kAnimTime = 1000;
	/**
	 * Bundle key that carries miCurrentImage across recreation, so a restored activity resumes at
	 * the image it showed.
	 */
	private static final String kSavedStateCurrentImage = "kSavedStateCurrentImage";
	
	// Notification names
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";

	private Button killbutton;
	/**
	 * currentImage is on screen, nextImage slides in over it during a transition, and
	 * previousImage is the one that slid out, kept until the next updateBitmap removes it.
	 */
	private ImageView currentImage;
	private ImageView nextImage;
	private ImageView previousImage;
	
	private ZipLoaderVM resources;
	private Vector<String> brandinglist;
	
	/** The default layout params for the view. */
	private ViewGroup.LayoutParams defaultParams;
	private int miCurrentImage;	
	private TranslateAnimation mAnimIn;
	private TranslateAnimation mAnimOut;
	private Handler mHandler;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        // Restore our previous state if possible
        miCurrentImage = 0;
        if(savedInstanceState != null)
        {
        	miCurrentImage = savedInstanceState.getInt(kSavedStateCurrentImage);
        	// A saved index can be stale, so it is clamped here to 0 and, once the list is known,
        	// to the last index.
        	if(miCurrentImage < 0)
        	{
        		miCurrentImage = 0;
        	}
        }

        
        // Init our handler
        mHandler = new Handler();
        
        // Init resources
        resources = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle(BFGBRANDING_RESOURCE_FILENAME));
        NSObjectPathWalker walker = resources != null ? NSObjectPathWalker.initWithDictionary(resources.objectFromJSONFile(BFGBRANDING_BRANDING_RULES)) : null;
        String strResolution = null;
        int resType = bfgUtils.sharedInstance().getScreenResolutionType();
    	// Maps resolution types 0 to 3 onto keys of the rules JSON. Any other type leaves
    	// strResolution null, so no list loads and the activity finishes at once.
    	if (resType == 0) {
    		strResolution = "480";
    	}
    	else if (resType == 1) {
    		strResolution = "600";
    	}
    	else if (resType == 2) {
    		strResolution = "720";
    	}
    	else if (resType == 3) {
    		strResolution = "800";
    	}

    	if (strResolution != null && walker != null) {
    		Hashtable<String, Object> resolutionRules = (Hashtable<String, Object>) walker.objectFromPath(strResolution);
            brandinglist = (resolutionRules != null) ? (Vector<String>) resolutionRules.get("images") : null;
    	}
        
     // Init bitmap
        if(resources != null && brandinglist != null && !brandinglist.isEmpty())
        {
        	// Trim out of bounds index
        	if(miCurrentImage > brandinglist.size()-1)
        	{
        		miCurrentImage = brandinglist.size()-1;
        	}
        	
            //set default params
            defaultParams = new ViewGroup.LayoutParams(
            		ViewGroup.LayoutParams.FILL_PARENT, 
            		ViewGroup.LayoutParams.FILL_PARENT);
            
            Bitmap bmp = null;
            
            // Show next image
	        if(brandinglist.elementAt(miCurrentImage) != null)
	        {
	        	bmp = bfgUtils.loadImageFromZipFile(resources, brandinglist.get(miCurrentImage));	        	
				currentImage = new ImageView(this);
				currentImage.setScaleType(ImageView.ScaleType.CENTER);
				currentImage.setImageBitmap(bmp);
				currentImage.invalidate();
				addContentView(currentImage, defaultParams);
				
				killbutton = new Button(this);
				killbutton.setBackgroundResource(0);
				killbutton.setOnClickListener(this);
				// The button is added after the image so it sits above it and catches taps
				// anywhere on screen.
				addContentView(killbutton, defaultParams);
				
				mHandler.postDelayed(this, kTimePerImage);
				
				bfgManager.activityCreated(this);        	
	        }
	        else
	        {
	        	finish();
	        }
        }
        else
        {  
        	// A missing zip, rules file or image list ends the activity before anything is shown.
        	finish();
        }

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
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(kSavedStateCurrentImage, miCurrentImage);
	}
	     
     @Override
     public void onDestroy() {
         super.onDestroy();
         if(mHandler != null)
         {
        	 mHandler.removeCallbacks(this);
        	 mHandler = null;
         }
         if(resources != null)
         {
        	 resources.destroy();
        	 resources = null;
         }
         NSNotificationCenter noteCenter = NSNotificationCenter.defaultCenter();
         if(noteCenter != null)
         {
        	 // Posted from onDestroy rather than complete, so every way the activity finishes
        	 // (tap, last image or missing data) reports completion.
        	 noteCenter.postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0L);
         }
     }
     
     /**
      * This fires when the user hits the back button.
      */
     @Override
     public void onBackPressed()
     {
    	 super.onBackPressed();
 		 bfgManager.activityFinished(getClass());
     }

	/**
	 * Only mAnimIn has a listener, so this runs once per slide. The views shift roles, and the
	 * image that slid out becomes previousImage. If a tap finished the activity during the slide,
	 * the isFinishing check schedules nothing more.
	 */
	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// Reset and cleanup
		mAnimIn.reset();
		mAnimOut.reset();
		nextImage.setAnimation( null );
		currentImage.setAnimation( null );
		previousImage = currentImage;
		currentImage = nextImage;
		nextImage = null;
    
        // Wait for next animation, unless a tap already completed the sequence
		if(!isFinishing())
			mHandler.postDelayed(this, kTimePerImage);
	}

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public void onAnimationStart(Animation animation) {	}

	public void updateBitmap()
	{
		// Show next image
		miCurrentImage++;
		// onClick sets the index to the list's size, so this increment lands past the end and
		// completes at once.
		if(miCurrentImage >= brandinglist.size())
		{
			complete();
		}
		else
		{
			// The image that slid out last time stays attached until now; dropping its bitmap
			// before loading the next one keeps only two images alive.
			if(previousImage != null)
			{
				((ViewGroup)previousImage.getParent()).removeView(previousImage);
				previousImage.setImageBitmap(null);
				previousImage = null;
			}
			
			Bitmap bitmap = bfgUtils.loadImageFromZipFile(resources, brandinglist.get(miCurrentImage));
			nextImage = new ImageView(this);
			nextImage.setScaleType(ImageView.ScaleType.CENTER);
			nextImage.setImageBitmap(bitmap);
			addContentView(nextImage, defaultParams);
			
			((ViewGroup)killbutton.getParent()).removeView(killbutton);
			// Re-adding the button after nextImage keeps it on top, so taps during and after the
			// slide still reach onClick.
			addContentView(killbutton, defaultParams);
			
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				
			// Both slides move one screen width in kAnimTime: the new image from the right edge
			// into place, the old one from its place off the left edge.
			mAnimIn = new TranslateAnimation(screenWidth, 0, 0, 0);
			mAnimIn.setDuration(kAnimTime);
			mAnimIn.setAnimationListener(this);
			mAnimIn.setRepeatCount( 0 );

			mAnimOut = new TranslateAnimation(0, -screenWidth, 0 , 0);
			mAnimOut.setDuration(kAnimTime);
			mAnimOut.setRepeatCount( 0 );

			nextImage.startAnimation( mAnimIn );
			currentImage.startAnimation( mAnimOut );
		}		
	}

	public void complete()
	{
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		bfgManager.activityFinished(getClass());
	}	

	@Override
	public void run() {
		updateBitmap();		
	}

	/**
	 * A tap cancels the pending run and posts one at once with the index at the list's size. For a
	 * five-image list the index becomes 5, run raises it to 6, and updateBitmap completes.
	 */
	@Override
	public void onClick(View v) 
	{
		// If the user taps the button, just complete
		if(mHandler != null)
		{			
			mHandler.removeCallbacks(this);
			miCurrentImage = brandinglist.size();
			mHandler.post(this);
		}
	}
}
