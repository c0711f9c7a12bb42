/*
 * Runs a download-then-launch installer screen, built on InstallerBaseActivity. The base class
 * calls onInstallerInit to set up the view, then reports download progress, pause, resume, cancel,
 * failure and readiness through the overridden callbacks. The four view fields are set in
 * onInstallerInit, and the click and callback handlers then switch the screen between a
 * ready-to-download state and a downloading state. When the game data is ready, the activity
 * closes itself and starts the Unity player proxy activity.
 */
package com.torleRix.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvator.android.hedtfull.R;
import com.talrador.installer.InstallerBaseActivity;

public class InstallerActivity extends InstallerBaseActivity implements android.view.View.OnClickListener
{
	private Button btnOk;
	private Button btnCancel;
	private ProgressBar progressBar;
	private TextView msgTxtView;
	private String debugGpu = "Error!!!";
	
	//#########################################################
	//Constructor
	public InstallerActivity( ) { }
	
  // This class abstract methods implementation
	@Override
	public String getRemoteGameDataApkFilename( final int inGpuCode ) { return "Android_Build_gameData.apk"; } 
	/**
	 * Like the filename method above, this ignores inGpuCode, so every GPU code gets the same APK
	 * name and the URL from the game_data_url resource.
	 */
	@Override
	public String getGameDataUrl(final int inGpuCode)	{ return getString(R.string.game_data_url); }

	
	// This class overridden methods
	@Override
	protected void onInstallerInit( final int installerInitStatus )
	{
		// Landscape is requested before the layout is inflated below.
		super.setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

		// test that the R class has been loaded correclty.
		Log.i("Installer", "Before reference the stupid R class from i log");
		Log.d("Installer", "Before reference the stupid R class from d log");
		
		// Inflate the gui components
		setContentView( R.layout.installer_main );
		
		Log.d("Installer", "onInstallerInit( ) called!");
		
		// Get gui components
		btnOk = (Button) findViewById(R.id.installerBtnOk);
		// A view missing from the layout is only logged, and setup carries on with the field left
		// null.
		if (null == btnOk ) { Log.e( "Installer", "Installer layout ERROR! btnOk is NULL" );} 
		
		btnCancel = (Button) findViewById(R.id.installerBtnCancel);
		if (null == btnCancel ) { Log.e( "Installer", "Installer layout ERROR! btnCancel is NULL" );} 

		progressBar = (ProgressBar) findViewById(R.id.installerProgressBar);
		if (null == progressBar ) { Log.e( "Installer", "Installer layout ERROR! progressBar is NULL" );} 

		msgTxtView = (TextView) findViewById(R.id.installerMsgTxtView);
		if (null == msgTxtView ) { Log.e( "Installer", "Installer layout ERROR! msgTxtView is NULL" );} 
				
		// Listeners are attached only to buttons that were found, so a missing button can never
		// reach onClick.
		if (null != btnOk ) { btnOk.setOnClickListener(this); } 
		if (null != btnCancel ) { btnCancel.setOnClickListener(this); }
	}

	@Override
	public void onClick(View v) 
	{
		// The clicked view is matched by reference against the stored button fields.
		if ( v == btnOk )
		{
			// Download
			btnOk.setVisibility(View.GONE);
			// The screen switches to the downloading state before startDownload is called, so the
			// bar starts at 0.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			btnCancel.setVisibility(View.VISIBLE);
			
			msgTxtView.setText( getString(R.string.installer_download_progress) );
			Log.d("Installer", "onClick( ) => btnOk => starting download!");
			
			asyncDownload.startDownload(  );
		}
		else if ( v == btnCancel )
		{
			cancelDownload();
		}
	}

	
	/**
	 * This method cancel the download and restart the gui components.
	 */
	private void cancelDownload() 
	{
		// The download is cancelled before the controls return to the ready state. The failure
		// dialog reuses this method to reset the screen.
		asyncDownload.cancelDownload();
		
		btnOk.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		msgTxtView.setText( getString(R.string.installer_download_allow) );				
		Log.d("Installer", "onClick( ) => btnCancel");
	}
	
	@Override
	protected void onDownloadProgressUpdated( final int newProgressValue)	{ progressBar.setProgress( newProgressValue ); }
	
	@Override
	protected void onDownloadCanceled()	
	{
		Log.d("Installer", "onDownloadCanceled() called!");
	}
	
	@Override
	protected void onDownloadFailed() 
	{
		Log.d("Installer", "onDownloadFailed() called!");
		// The dialog cannot be dismissed without its button, and that button runs cancelDownload
		// to restore the start screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setMessage(R.string.installer_download_failed)
				.setPositiveButton(R.string.installer_btnStartDownload, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						cancelDownload( );
					}
				});
		builder.show();
	}
	
	@Override
	protected void onDownloadPaused() 	
	{
		Log.d("Installer", "onDownloadPaused() called!");
	}

	@Override
	protected void onDownloadResumed()
	{
		Log.d("Installer", "onDownloadResumed() called!");
	}
	
	/**
	 * This method is called when the game data is reay to start playing 
	 */	
	@Override
	protected void onGameCanStart( )
	{	
		Log.d("Installer", "onGameCanStart() called!");
		
		// Close my activity
    finish();
    
    // finish() only marks the activity to close, so the lines below still run and start the game.
    Log.d("Installer", "Loading game from: " + InstallerBaseActivity.GAME_DATA_LOCAL_PATH);

    // Start unity game
		Intent launchIntent = new Intent(getApplicationContext(), com.talrador.unityLauncher.CustomUnityPlayerProxyActivity.class);
		startActivity(launchIntent);

		Log.d("Installer", "Closing the Installer activity...");
	}
}
