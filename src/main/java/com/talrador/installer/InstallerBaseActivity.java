package com.talrador.installer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrador.downloader.AsyncDownloadOperation;
import com.talrador.downloader.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public abstract class InstallerBaseActivity extends Activity implements Handler.Callback {
	
	public static final int GPU_TYPE_GENERIC = 9;
	public static final int GPU_TYPE_POWERVR = 7;
	public static final int GPU_TYPE_SNAPDRAGON = 6;
	public static final int GPU_TYPE_TEGRA = 8;
	
	public static final int INSTALLER_STATUS_MISSING_GAME_DATA = 0;
	public static final int INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE = 1;
	public static final int INSTALLER_STATUS_INCOMPLETE_GAME_DATA = 2;
	public static final int INSTALLER_STATUS_CAN_SKIP_INSTALL = 3;
	public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_READ = 4;
	public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_WRITE = 5;
	
	public static final String PREFS_APP_SETTINGS = "_InstallerAppSettings"; 
	
	public static final String PREFS_APP_VERSION = "_installerAppVersion"; 
	public static final String PREFS_GAME_DATA_DOWNLOAD = "_GameDataState";
	public static final String PREFS_GAME_DATA_IS_UPDATING = "_isGameDataUpdating";
	
	public static String GAME_DATA_LOCAL_PATH;
	
	protected AsyncDownloadOperation asyncDownload;
	
	protected FileInputStream gameDataInternal;
	protected File gameDataFile;
	
	protected Handler installerEventsHandler;
	
	private int installerInitStatus;
	private boolean installerUpdateAvailable = false;
	
	/**
	 * Returns an unique URL string for downloading the GameData APK
	 * (ex: http://example.com/gamedata/)
	 */
	public abstract String getGameDataUrl(int gpuCode);
	
	/**
	 * Returns an unique filename for the zipped GameData in .apk format
	 * which will be downloaded from the specified URL.
	 */
	public abstract String getRemoteGameDataApkFilename(int gpuCode);
	protected abstract void onInstallerInit(int installerInitStatus);
	protected abstract void onGameCanStart();
	
	protected abstract void onDownloadProgressUpdated(int downloadPercentage);
	protected abstract void onDownloadFailed();
	protected abstract void onDownloadCanceled();
	
	protected abstract void onDownloadPaused();
	protected abstract void onDownloadResumed();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("Installer", "Installer current version is: " + getAppVersion());
		Log.i("Installer", "Previous installer version is: " + getPreviousAppVersion());
		
		/* Locate the previously stored gameData.apk, so that it can be
		 * deleted and downloaded again when the installer version changes;
		 * if no internal copy exists, the game data must be downloaded for
		 * this version, which is stored now.
		 */
		if (InstallerUtils.isExternalStorageAvailable()) {
			gameDataFile = new File(InstallerUtils.getAppExternalStoragePath(this) + "/" + getLocalGameDataApkFilename());
		} else {
			try {
				gameDataInternal = openFileInput("gameData.apk");
				gameDataInternal.close();
			} catch (FileNotFoundException e) {
				saveAppVersion();
				preInstallerInit(INSTALLER_STATUS_MISSING_GAME_DATA);
				return;
			} catch (IOException e) {}
		}
	
		/* Check whether the app version changed since the last run */
		if (getAppVersion() != getPreviousAppVersion())
		{	
			Log.i("Installer", "Installer update detected!");
			
			/* Since GameData potentially needs to be re-downloaded, also
			   reset the download progress to zero bytes */ 
			saveFileDownloadProgress(0);
			
			/* If we detect a different version of the application,
			 * we need to recache our game data APK over the previous installed version */
			if (gameDataFile != null) {
				if (gameDataFile.exists()) {
					gameDataFile.delete();
				}
			}
			
			if (gameDataInternal != null) {
				deleteFile("gameData.apk");
			}
			
			installerUpdateAvailable = true;
			
			setIsUpdatingGameDataFileFlag(installerUpdateAvailable);
			
			/* Finally, after checking for the need of refreshing
			 * the zipped game data APK, store the new app version */
			saveAppVersion();
		}
		else
		{	
			Log.i("Installer", "Installer version is already updated!");
			
			//When this flag is true, the game data still has to be updated
			installerUpdateAvailable = isUpdatingGameDataFile();
			Log.i("Installer", "We got here 1");
		}
		
		Log.i("Installer", "We got here 2");
		
		/* A negative download progress marks a finished download, so the game
		 * can start; otherwise the game data has to be downloaded from the server */
        if (getFileDownloadProgress() < 0) {
        	Log.i("Installer", "We got here 3");
        	
        	setIsUpdatingGameDataFileFlag(false);
        	
        	Log.i("Installer", "We got here 4");
        	
    		preInstallerInit(INSTALLER_STATUS_CAN_SKIP_INSTALL);
    		
    		Log.i("Installer", "We got here 5");
        } else if (getFileDownloadProgress() >= 0) {
        	Log.i("Installer", "We got here 6");
        	
    		preInstallerInit(INSTALLER_STATUS_MISSING_GAME_DATA);
        }
        
        Log.i("Installer", "We got here 7");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Sets up the local game data path, then either queries the GPU info
	 * or lets the game start right away when the install can be skipped.
	 */
	protected void preInstallerInit(int initStatus) {
		installerInitStatus = initStatus;
		
		InstallerUtils.setupAppGameDataPath(this);
	      
        if (InstallerUtils.isExternalStorageAvailable()) {
        	GAME_DATA_LOCAL_PATH = InstallerUtils.getAppExternalStoragePath(this) 
        			        + "/" + getLocalGameDataApkFilename();
        } else {
        	GAME_DATA_LOCAL_PATH = getFilesDir() + "/" + getLocalGameDataApkFilename();
        }
        
        Log.i("Installer", "GAME_DATA_LOCAL_PATH -------------- = " + GAME_DATA_LOCAL_PATH);
        
        if (initStatus != INSTALLER_STATUS_CAN_SKIP_INSTALL) {
        	getGPUInfo();
        } else {
        	onGameCanStart();
        }
    }
	
	protected void installerInit(Message msg) {
		HashMap<String, String> info = (HashMap<String, String>) msg.obj;
		
		int GPUType = GPU_TYPE_GENERIC;
		String gpuRenderer = info.get("RENDERER").trim().toLowerCase();
		String gpuVendor = info.get("VENDOR").trim().toLowerCase();
		
		String firstWordFromRenderer;
		
		if (gpuVendor.equals("qualcomm")) {
			GPUType = GPU_TYPE_SNAPDRAGON;
		} else {
			firstWordFromRenderer = gpuRenderer.split(" ")[0];
			
			if (firstWordFromRenderer.equals("powervr")) {
				GPUType = GPU_TYPE_POWERVR;
			} else if (gpuRenderer.equals("nvidia ap")) {
				GPUType = GPU_TYPE_TEGRA;
			}
		}
		
		// Build the full URL for the gameData.apk
		getGameDataFullUrl(GPUType);
				
		if (installerInitStatus == INSTALLER_STATUS_MISSING_GAME_DATA) {
			if (installerEventsHandler == null) {
				installerEventsHandler = new Handler(this);
			}
			
			asyncDownload = Downloader.getInstance().newDownloadRequest(this, 
					getGameDataFullUrl(GPUType), GAME_DATA_LOCAL_PATH, 
					installerEventsHandler);
			
			if (installerUpdateAvailable) {
				installerInitStatus = INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE;
			}
		}

		onInstallerInit(installerInitStatus);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case Downloader.GPU_TYPE_QUERY_FINISHED: {
				installerInit(msg);
				break;
			}
			case Downloader.DOWNLOAD_STATUS_IN_PROGRESS: {
				onDownloadProgressUpdated(msg.arg1);
				break;
			}
			case Downloader.DOWNLOAD_STATUS_FAILED: {
				onDownloadFailed();
				break;
			}
			case Downloader.DOWNLOAD_STATUS_CANCELED: {
				onDownloadCanceled();
				break;
			}
			case Downloader.DOWNLOAD_STATUS_PAUSED: {
				onDownloadPaused();
				break;
			}
			case Downloader.DOWNLOAD_STATUS_RESUMED: {
				onDownloadResumed();
				break;
			}
			case Downloader.DOWNLOAD_STATUS_FINISHED: {
				saveFileDownloadProgress(-1);
				onGameCanStart();
				break;
			}
		}
		
		return false;
	}
	
	private void getGPUInfo() {
		// Install stub view to read OpenGL info
		installerEventsHandler = new Handler(this);
		
		setContentView(new StubView(this, installerEventsHandler));
	}
	
	private void saveAppVersion() {
		SharedPreferences pref = getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(PREFS_APP_VERSION, getAppVersion());
		prefEditor.commit();
	}
	
	public int getPreviousAppVersion() {
		SharedPreferences pref = getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);
        return pref.getInt(PREFS_APP_VERSION, 0);
	}
	
	private int getAppVersion() {
		PackageInfo     pInfo;
		int				versionCode = 0;
        
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
			Log.e("Installer", "Error while trying to get the version code for the current app!");
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	private void setIsUpdatingGameDataFileFlag(boolean flagValue) {
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(PREFS_GAME_DATA_IS_UPDATING, flagValue);
		prefEditor.commit();
	} 
	
	private boolean isUpdatingGameDataFile() {
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		return pref.getBoolean(PREFS_GAME_DATA_IS_UPDATING, false);
	}
	
	private void saveFileDownloadProgress(long bytesDownloaded) {
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putLong("bytesDownloaded", bytesDownloaded);
		prefEditor.commit();
	}
	
	private long getFileDownloadProgress() {
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		return pref.getLong("bytesDownloaded", 0);
	}
	
	private String getLocalGameDataApkFilename() {
		return "gameData.apk";
	}
	
	/**
	 * Builds a full URL string for downloading the GameData APK
	 */
	public String getGameDataFullUrl(int gpuCode) {
		return (getGameDataUrl(gpuCode) + getRemoteGameDataApkFilename(gpuCode));
	}
}
