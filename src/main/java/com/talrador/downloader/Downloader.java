/*
 * Defines the status codes that download operations send through a Handler, together with a lazily
 * created shared instance that builds download operations ready to be started.
 * GPU_TYPE_QUERY_FINISHED takes the value after the last status code, so the same handler switch
 * can tell that message apart from the status codes.
 */
package com.talrador.downloader;

import android.content.Context;
import android.os.Handler;

public class Downloader {
	public static final int DOWNLOAD_STATUS_FINISHED = 0;
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 1;
	public static final int DOWNLOAD_STATUS_FAILED = 2;
	public static final int DOWNLOAD_STATUS_CANCELED = 3;
	public static final int DOWNLOAD_STATUS_PAUSED = 4;
	public static final int DOWNLOAD_STATUS_RESUMED = 5;
	public static final int DOWNLOAD_STATUS_COUNT = 6;
	
	public static final int GPU_TYPE_QUERY_FINISHED = 6;
	
	/* Lazy evaluation singleton design pattern */
	private static Downloader instance;
	private static Object lockObj = new Object();
	/**
	 * Synchronizing on lockObj makes sure that concurrent first calls create only one instance.
	 */
	public static Downloader getInstance() {
		synchronized (lockObj) {
			if (instance == null) {
				instance = new Downloader();
			}
			
			return instance;
		}
	}
	
	private Downloader() {
		
	}
	
	/**
	 * The operation is returned unstarted, so the caller must call startDownload. A null handler
	 * makes it run without sending any messages.
	 */
	public AsyncDownloadOperation newDownloadRequest(Context appContext, String _fileUrl, String _downloadPath, Handler _eventsHandler) {
		AsyncDownloadOperation downloadOperation = new AsyncDownloadOperation(appContext);
		downloadOperation.eventsHandler = _eventsHandler;
		downloadOperation.fileUrl = _fileUrl;
		downloadOperation.downloadPath = _downloadPath;
		
		return downloadOperation;
	}
}
