/*
 * Copies one URL to local storage on a worker thread and reports progress to an Android Handler as
 * Downloader status codes. startDownload spawns the thread that runs run(), while pauseDownload,
 * resumeDownload and cancelDownload, called from another thread, only change the volatile
 * downloadStatus that the copy loop checks after each chunk it reads. A paused worker blocks on
 * pauseMonitor until a resume or cancel notifies it. Progress messages go out for every chunk,
 * while other status messages are not repeated back to back, using lastSentStatusMsgType.
 */
package com.talrador.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrador.installer.InstallerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadOperation implements Runnable {
	/**
	 * Receives messages whose what is a Downloader status code and whose arg1 is a 0 to 100
	 * percentage for progress. While it is null no messages are sent.
	 */
	protected volatile Handler eventsHandler;
	
	private Thread downloadThread;
	
	protected volatile String fileUrl;
	protected volatile String downloadPath;
	protected volatile int downloadProgress;
	/**
	 * Written by the control methods on the caller's thread and read by the worker for each chunk,
	 * so volatile makes each change visible to the other thread.
	 */
	protected volatile int downloadStatus;
	
	/**
	 * Last status type sent without forcing, with -1 meaning none. Forced sends leave it
	 * unchanged.
	 */
	private int lastSentStatusMsgType = -1;
	
	private Context context;
	
	private volatile Object pauseMonitor = new Object();
	
	protected AsyncDownloadOperation(Context appContext) {
		context = appContext;
	}
	
	/**
	 * Returns whether a message was sent. Example: after PAUSED is sent the field stays PAUSED
	 * through the forced progress sends, so a repeated PAUSED is dropped and the first chunk after
	 * waking sends RESUMED once.
	 */
	private boolean notifyEventsHandler(int msgArgument, int statusMsgType, boolean forceSend) {
		boolean messageSent = false;
		
		if ((eventsHandler != null) && (lastSentStatusMsgType != statusMsgType || forceSend)) {
			if (!forceSend) {
				lastSentStatusMsgType = statusMsgType;
			}
			
			Message newMsg = Message.obtain();
			newMsg.arg1 = msgArgument;
			newMsg.what = statusMsgType;
			eventsHandler.sendMessage(newMsg);
			
			messageSent = true;
		}
		
		return messageSent;
	}

	public void startDownload() {
		// A call while a download is still running is ignored. The state is reset before start()
		// so the new thread sees it.
		if ((downloadThread == null) || (downloadThread != null && !downloadThread.isAlive())) {
			downloadStatus = Downloader.DOWNLOAD_STATUS_IN_PROGRESS;
			downloadProgress = 0;
			lastSentStatusMsgType = -1;
			
			downloadThread = new Thread(this);
			downloadThread.start();
		}
	}
	
	public int getDownloadProgress() {
		return downloadProgress;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public long peekRemoteFileSize() throws Exception {
		URL url = new URL(fileUrl);
        
		URLConnection ucon = url.openConnection();
		// This is a separate connection from the download, and it yields -1 when the server sends
		// no length.
		return ucon.getContentLength();
	}
	
	/**
	 * Blocks the caller until the worker ends, which can wait for a read that is in progress to
	 * return.
	 */
	public void cancelDownload() {
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadStatus = Downloader.DOWNLOAD_STATUS_CANCELED;

			try {
				// a paused worker wakes to see the cancel; the wait ends when the worker has ended
				synchronized (pauseMonitor) {
					pauseMonitor.notifyAll();
				}
				downloadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pauseDownload() {
		if (downloadThread != null && downloadThread.isAlive()) {
			// The worker notices this only after its current read returns, and then it blocks.
			downloadStatus = Downloader.DOWNLOAD_STATUS_PAUSED;
		}
	}
	
	public void resumeDownload() {
		if (downloadThread != null && downloadThread.isAlive()) {
			downloadStatus = Downloader.DOWNLOAD_STATUS_IN_PROGRESS;
			
			try {
				synchronized (pauseMonitor) {
					pauseMonitor.notifyAll();
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void run() {
		File file = new File(downloadPath);
		BufferedInputStream bis = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(fileUrl);
	        
			Log.d("Downloader", "download begining...");
			Log.d("Downloader", "download url:" + url);
			Log.d("Downloader", "download location:" + downloadPath);
			
			URLConnection ucon = url.openConnection();
			int totalFileSize = ucon.getContentLength();

			InputStream is = ucon.getInputStream();
			bis = new BufferedInputStream(is);

        	
			if(InstallerUtils.isExternalStorageAvailable()) {
				fos = new FileOutputStream(file);
			} else { //create the file on the phone storage
				fos = context.openFileOutput("gameData.apk", Context.MODE_PRIVATE);
			}
			
			byte[] downloadBuffer = new byte[8192];
			int bytesRead;
			int totalBytesDownloaded = 0;

			// The read runs before the status check, so after a cancel one more chunk may be read
			// but is never written.
			while ((bytesRead = bis.read(downloadBuffer)) != -1 && downloadStatus != Downloader.DOWNLOAD_STATUS_CANCELED) {
				if (downloadStatus == Downloader.DOWNLOAD_STATUS_PAUSED) {
					if (notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_PAUSED, false)) {
						Log.d("Downloader", "Download operation PAUSED!");
					}
					
					Log.d("Downloader", "Waiting for pause object...");
					synchronized (pauseMonitor) {
						// The loop re-checks the status after each wakeup, so it leaves on a
						// resume or a cancel but not on a spurious wakeup.
						while (downloadStatus == Downloader.DOWNLOAD_STATUS_PAUSED) {
							pauseMonitor.wait();
						}
					}
				} else if (lastSentStatusMsgType == Downloader.DOWNLOAD_STATUS_PAUSED
						&& notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_RESUMED, false)) {
					Log.d("Downloader", "Download operation RESUMED!");
				}
				
				fos.write(downloadBuffer, 0, bytesRead);

				totalBytesDownloaded += bytesRead;
				// without a length from the server, the progress shows only at the end
				downloadProgress = totalFileSize > 0 ? (int) (((float) totalBytesDownloaded / (float) totalFileSize) * 100) : 0;
				// Forced, so a message goes out for every chunk even when the percentage has not
				// changed.
				notifyEventsHandler(downloadProgress, Downloader.DOWNLOAD_STATUS_IN_PROGRESS, true);
			}
			
			// With no length from the server an ended loop counts as 100. Example: 8,192,000 bytes
			// of a reported 8,192,000 gives 100.
			downloadProgress = totalFileSize > 0 ? (int) (((float) totalBytesDownloaded / (float) totalFileSize) * 100) : 100;

			fos.close();
			bis.close();
			
			// A stream that ends short of the reported length, for example at 99 percent, takes
			// the CANCELED branch as well.
			if (downloadStatus != Downloader.DOWNLOAD_STATUS_CANCELED && downloadProgress >= 100) {
				notifyEventsHandler(downloadProgress, Downloader.DOWNLOAD_STATUS_IN_PROGRESS, true);

				if (notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_FINISHED, false)) {
					Log.d("Downloader", "Download operation FINISHED succesfully!");
				}
			} else {				
				if (notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_CANCELED, false)) {
					Log.d("Downloader", "Download CANCELED!");
				}				
			}
		} catch (Exception ex) {
			try {
				if (fos != null) fos.close();
				if (bis != null) bis.close();
			} catch (Exception e) {}
			
			if (notifyEventsHandler(0, Downloader.DOWNLOAD_STATUS_FAILED, false)) {
				Log.d("Downloader", "Download FAILED!");
			}
			
			// Removes only the file at downloadPath.
			if (file.exists()) {
				Log.d("Downloader", "Deleted partially downloaded file...");
				file.delete();
			}
			
			Log.d("Downloader", "Download exception in AsyncDownloadOperation...");
			ex.printStackTrace();
		}
	}
}
