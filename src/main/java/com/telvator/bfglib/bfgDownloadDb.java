package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * The downloads started through bfgDownloadService, one row per url: the full local path, the
 * component that asked for it ("game"), its status (bfgDownload.DOWNLOAD_STATUS_*), the bytes
 * downloaded so far and whether a stop was requested. bfgManager and the service each open their
 * own instance on the same database file.
 */
public class bfgDownloadDb
{
	private static final String TAG = "bfgDownloadDb";

	private static final String DATABASE_NAME = "bfgdownloads.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_DOWNLOADS = "downloads";
	private static final String KEY_URL = "url";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_COMPONENT = "component";
	private static final String KEY_STATUS = "status";
	private static final String KEY_SIZE = "size";
	private static final String KEY_STOP_REQUEST = "stop_request";

	private static final String WHERE_URL = KEY_URL + "=?";

	private DatabaseHelper mHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " ("
					+ KEY_URL + " TEXT PRIMARY KEY, "
					+ KEY_FILENAME + " TEXT, "
					+ KEY_COMPONENT + " TEXT, "
					+ KEY_STATUS + " INTEGER, "
					+ KEY_SIZE + " INTEGER, "
					+ KEY_STOP_REQUEST + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
			onCreate(db);
		}
	}

	public bfgDownloadDb(Context context)
	{
		mHelper = new DatabaseHelper(context);
	}

	public void open()
	{
		mDb = mHelper.getWritableDatabase();
	}

	public void close()
	{
		mHelper.close();
		mDb = null;
	}

	/**
	 * Records a download as in progress, with no bytes yet and no stop request, replacing any
	 * earlier row for the url.
	 */
	public void addDownload(String url, String filename, String component)
	{
		Log.d(TAG, "addDownload url = " + url + ", filename = " + filename + ", component = " + component);
		ContentValues values = new ContentValues();
		values.put(KEY_URL, url);
		values.put(KEY_FILENAME, filename);
		values.put(KEY_COMPONENT, component);
		values.put(KEY_STATUS, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);
		values.put(KEY_SIZE, 0);
		values.put(KEY_STOP_REQUEST, 0);
		mDb.insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The urls of every recorded download.
	 */
	public ArrayList<String> getDownloads()
	{
		ArrayList<String> downloads = new ArrayList<String>();
		Cursor cursor = mDb.query(TABLE_DOWNLOADS, new String[] { KEY_URL }, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			downloads.add(cursor.getString(0));
		}
		cursor.close();
		return downloads;
	}

	/**
	 * bfgDownload.DOWNLOAD_STATUS_UNLISTED (-1) when the url is not recorded.
	 */
	public int getDownloadStatus(String url)
	{
		Integer status = getInteger(url, KEY_STATUS);
		return (status != null) ? status : bfgDownload.DOWNLOAD_STATUS_UNLISTED;
	}

	public void setDownloadStatus(String url, int status)
	{
		Log.d(TAG, "setDownloadStatus url = " + url + ", status = " + status);
		setInteger(url, KEY_STATUS, status);
	}

	/**
	 * null when the url is not recorded.
	 */
	public String getDownloadComponent(String url)
	{
		return getString(url, KEY_COMPONENT);
	}

	/**
	 * The full local path of the download; "" when the url is not recorded.
	 */
	public String getDownloadFilename(String url)
	{
		String filename = getString(url, KEY_FILENAME);
		return (filename != null) ? filename : "";
	}

	/**
	 * Bytes downloaded so far (the whole file once completed); 0 when the url is not recorded.
	 */
	public int getDownloadSize(String url)
	{
		Integer size = getInteger(url, KEY_SIZE);
		return (size != null) ? size : 0;
	}

	public void setDownloadSize(String url, int size)
	{
		setInteger(url, KEY_SIZE, size);
	}

	/**
	 * Non-zero asks the service to stop the download; it then ends with
	 * DOWNLOAD_STATUS_INTERRUPTED_BY_USER.
	 */
	public void setDownloadStopRequest(String url, int stopRequest)
	{
		setInteger(url, KEY_STOP_REQUEST, stopRequest);
	}

	/**
	 * 0 when no stop is requested or the url is not recorded.
	 */
	public int getDownloadStopRequest(String url)
	{
		Integer stopRequest = getInteger(url, KEY_STOP_REQUEST);
		return (stopRequest != null) ? stopRequest : 0;
	}

	public void removeDownload(String url)
	{
		Log.d(TAG, "removeDownload url = " + url);
		mDb.delete(TABLE_DOWNLOADS, WHERE_URL, new String[] { url });
	}

	private void setInteger(String url, String column, int value)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		mDb.update(TABLE_DOWNLOADS, values, WHERE_URL, new String[] { url });
	}

	private Integer getInteger(String url, String column)
	{
		String value = getString(url, column);
		return (value != null) ? Integer.valueOf(value) : null;
	}

	private String getString(String url, String column)
	{
		String value = null;
		Cursor cursor = mDb.query(TABLE_DOWNLOADS, new String[] { column }, WHERE_URL, new String[] { url }, null, null, null);
		if (cursor.moveToFirst())
		{
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}
}
