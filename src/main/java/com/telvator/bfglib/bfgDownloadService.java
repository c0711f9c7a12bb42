package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the files bfgManager.beginDownload asks for, one at a time on a worker thread.
 * Extras: "url", "filename" (relative to the local storage path), "component", "resume" ("yes" or
 * "no"). Each download is recorded in bfgDownloadDb: in progress when started, bytes received as
 * it goes, then completed, interrupted with error or interrupted by user (stop request). Every
 * final state is followed by the NOTIFY_ACTION broadcast, kept inside the app, on which bfgManager
 * rechecks its downloads. The service stops itself once its last request is done.
 */
public class bfgDownloadService extends Service
{
	private static final String TAG = "bfgDownloadService";

	public static final String NOTIFY_ACTION = "com.telvator.bfglib.bfgDownloadService.NOTIFY";

	private static final int BUFFER_SIZE = 32 * 1024;

	private bfgDownloadDb mDownloadDb;
	private ExecutorService mExecutor;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mDownloadDb = new bfgDownloadDb(this);
		mDownloadDb.open();
		mExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		final String url = intent.getStringExtra("url");
		final String path = bfgDownload.getLocalStoragePath() + "/" + intent.getStringExtra("filename");
		final boolean resume = "yes".equals(intent.getStringExtra("resume"));
		Log.d(TAG, "onStartCommand url = " + url + ", path = " + path + ", resume = " + resume);

		// Recorded here rather than on the worker, so the game sees the download in progress (and
		// can ask it to stop) while it waits behind another one.
		mDownloadDb.addDownload(url, path, intent.getStringExtra("component"));

		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				int status = download(url, path, resume);
				mDownloadDb.setDownloadStatus(url, status);

				Intent notify = new Intent(NOTIFY_ACTION);
				notify.setPackage(getPackageName());
				sendBroadcast(notify);

				// Stops only when no later request has arrived.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		mExecutor.shutdown();
		mDownloadDb.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Downloads url into path and returns the final status. With resume and a partial file, asks
	 * for the rest with a Range header and appends; a 200 answer instead rewrites the whole file.
	 * The stop request is checked before each chunk.
	 */
	private int download(String url, String path, boolean resume)
	{
		int status = bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
		HttpURLConnection connection = null;
		try
		{
			File file = new File(path);
			file.getParentFile().mkdirs();
			long existing = (resume && file.exists()) ? file.length() : 0;

			connection = (HttpURLConnection) new URL(url).openConnection();
			if (existing > 0)
			{
				connection.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			int statusCode = connection.getResponseCode();
			boolean append = (existing > 0) && (statusCode == HttpURLConnection.HTTP_PARTIAL);
			Log.d(TAG, "download " + url + " status code = " + statusCode + ", append = " + append);

			if ((statusCode == HttpURLConnection.HTTP_OK) || append)
			{
				long size = append ? existing : 0;
				mDownloadDb.setDownloadSize(url, (int) size);

				InputStream in = connection.getInputStream();
				FileOutputStream out = new FileOutputStream(file, append);
				try
				{
					byte[] buffer = new byte[BUFFER_SIZE];
					status = bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS;
					while (true)
					{
						if (mDownloadDb.getDownloadStopRequest(url) != 0)
						{
							Log.d(TAG, "stop requested for " + url);
							status = bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
							break;
						}
						int read = in.read(buffer);
						if (read == -1)
						{
							break;
						}
						out.write(buffer, 0, read);
						size += read;
						mDownloadDb.setDownloadSize(url, (int) size);
					}
				}
				finally
				{
					out.close();
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "download of " + url + " failed: " + e);
			status = bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		Log.d(TAG, "download of " + url + " ended with status " + status);
		return status;
	}
}
