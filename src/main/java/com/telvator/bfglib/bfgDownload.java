/*
 * Lets the game start, stop and query file downloads through bfgManager's downloader and download
 * database. Most calls build the full URL from the data_url setting, a package name and a
 * server-relative path. The database keys each download by that URL, so a path must be passed the
 * same way to start, stop and query it. The FullURLs variants take the URL as given. The class
 * also picks the local storage directory, reports its free space, and forwards status changes to a
 * callback the game registers.
 */
package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class bfgDownload {
    /**
     * Status codes returned by the query methods. UNLISTED is also what callers get when there is
     * no database or no data_url.
     */
    public static final int DOWNLOAD_STATUS_UNLISTED = -1;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
    
    /**
     * Static, so the one registered callback serves every caller until it is replaced; null means
     * status changes are ignored.
     */
    private static Runnable m_downloadStatusChangeRunnable = null;

    public static String getLocalStoragePath ()
    {
        // Starts from the app's internal files directory, which is used whenever external storage
        // is unavailable or fails.
        String path = bfgManager.getParentViewController ().getFilesDir ().getAbsolutePath ();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) // getExternalFilesDir is not available on earlier devices
        {
            // try to use external storage
            try
            {
                if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
                {
                    // Switches to the app's directory on external storage only while that storage
                    // is mounted.
                    path = bfgManager.getParentViewController ().getExternalFilesDir (null).getAbsolutePath ();
                }
            }
            catch (Exception e)
            {
                // A failure here, such as a permission error, is logged, and the internal path
                // already in path is returned.
                Log.v ("bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest");
            }
        }
        return path;
    }

    public static int getLocalStorageFreeMegabytes ()
    {
        String path = getLocalStoragePath ();
        StatFs stat = new StatFs (path);
        long freeBlocks = stat.getAvailableBlocks ();
        // Free bytes are computed in long before dividing, then floored to whole megabytes. For
        // example, 25600 blocks of 4096 bytes gives 104857600 bytes, which is 100 MB.
        return (int)((freeBlocks * stat.getBlockSize ()) / (1024 * 1024));
    }

    public static void setDownloadStatusChangeCallback (Runnable runnable)
    {
        m_downloadStatusChangeRunnable = runnable;
    }

    public static boolean beginDownload (String serverRelativePath, String sFilename, boolean bResume)
    {
        boolean success = false;

        final String dataURL = bfgSettings.getString ("data_url", null);
        if (dataURL != null && !dataURL.isEmpty ())
        {
            // add trailing slash if not already there
            String updatedDataURL = dataURL;
            if (!updatedDataURL.endsWith ("/"))
            {
                updatedDataURL += "/";
            }

            // Example: data_url "D" without a trailing slash, package "P" and path "a/b.zip" give
            // "D/P/a/b.zip"; a data_url of "D/" gives the same.
            final String fullURL = updatedDataURL + getGamePackageName () + "/" + serverRelativePath;

            success = bfgManager.sharedInstance ().beginDownload (fullURL, sFilename, bResume, "game");
        }
        else
        {
            // Without data_url nothing is started and false is returned.
            Log.v ("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
        }

        return success;
    }

    public static boolean beginDownloadFullURLs (String sURL, String sFilename, boolean bResume)
    {
        Log.v ("bfgDownload", "game requests download of " + sURL + ", sFilename = " + sFilename + ", bResume = " + bResume);
        return bfgManager.sharedInstance ().beginDownload (sURL, sFilename, bResume, "game");
    }

    public static void stopDownload (String serverRelativePath)
    {
        final String dataURL = bfgSettings.getString ("data_url", null);
        if (dataURL != null && !dataURL.isEmpty ())
        {
            final bfgDownloadDb downloadDb = bfgManager.sharedInstance ().getDownloadDb ();

            // add trailing slash if not already there
            String updatedDataURL = dataURL;
            if (!updatedDataURL.endsWith ("/"))
            {
                updatedDataURL += "/";
            }

            final String fullURL = updatedDataURL + getGamePackageName () + "/" + serverRelativePath;

            if (downloadDb != null)
            {
                Log.v ("bfgDownload", "request stop of " + fullURL);
                // Only records a stop request (flag 1) in the database for the downloader to act
                // on. With no data_url or no database the call does nothing.
                downloadDb.setDownloadStopRequest (fullURL, 1);
            }
        }
    }

    public static void stopDownloadFullURLs (String sURL)
    {
        final bfgDownloadDb downloadDb = bfgManager.sharedInstance ().getDownloadDb ();

        if (downloadDb != null)
        {
            Log.v ("bfgDownload", "request stop of " + sURL);
            downloadDb.setDownloadStopRequest (sURL, 1);
        }
    }

    public static String getDownloadFilename (String serverRelativePath)
    {
        // An empty string, not null, is returned when there is no database or data_url; otherwise
        // the result is whatever the database holds for the URL.
        String fullDownloadPath = "";

        final bfgDownloadDb downloadDb = bfgManager.sharedInstance ().getDownloadDb ();
        if (downloadDb != null)
        {
            final String dataURL = bfgSettings.getString ("data_url", null);
            if (dataURL != null && !dataURL.isEmpty ())
            {
                // add trailing slash if not already there
                String updatedDataURL = dataURL;
                if (!updatedDataURL.endsWith ("/"))
                {
                    updatedDataURL += "/";
                }

                final String fullURL = updatedDataURL + getGamePackageName () + "/" + serverRelativePath;

                fullDownloadPath = downloadDb.getDownloadFilename (fullURL);
            }
        }

        return fullDownloadPath;
    }

    public static int getDownloadStatus (String serverRelativePath)
    {
        int status = DOWNLOAD_STATUS_UNLISTED;

        final bfgDownloadDb downloadDb = bfgManager.sharedInstance ().getDownloadDb ();
        if (downloadDb != null)
        {
            final String dataURL = bfgSettings.getString ("data_url", null);
            if (dataURL != null && !dataURL.isEmpty ())
            {
                // add trailing slash if not already there
                String updatedDataURL = dataURL;
                if (!updatedDataURL.endsWith ("/"))
                {
                    updatedDataURL += "/";
                }

                final String fullURL = updatedDataURL + getGamePackageName () + "/" + serverRelativePath;

                status = downloadDb.getDownloadStatus (fullURL);
            }
        }

        return status;
    }

    public static int getDownloadStatusFullURLs (String sURL)
    {
        int status = DOWNLOAD_STATUS_UNLISTED;

        final bfgDownloadDb downloadDb = bfgManager.sharedInstance ().getDownloadDb ();
        if (downloadDb != null)
        {
            status = downloadDb.getDownloadStatus (sURL);
        }

        return status;
    }

    public static int getDownloadSize (String serverRelativePath)
    {
        // Zero is returned when there is no database or data_url, the same as the database may
        // report for an unknown download.
        int size = 0;

        final bfgDownloadDb downloadDb = bfgManager.sharedInstance ().getDownloadDb ();
        if (downloadDb != null)
        {
            final String dataURL = bfgSettings.getString ("data_url", null);
            if (dataURL != null && !dataURL.isEmpty ())
            {
                // add trailing slash if not already there
                String updatedDataURL = dataURL;
                if (!updatedDataURL.endsWith ("/"))
                {
                    updatedDataURL += "/";
                }

                final String fullURL = updatedDataURL + getGamePackageName () + "/" + serverRelativePath;

                size = downloadDb.getDownloadSize (fullURL);
            }
        }

        return size;
    }
    // #pragma mark Download Status Change
    static void downloadStatusChanged ()
    {
        // Called within the package when a download's status changes; the callback runs through
        // bfgManager.postRunnable rather than on the caller's thread.
        if (m_downloadStatusChangeRunnable != null)
        {
            bfgManager.postRunnable (m_downloadStatusChangeRunnable);
        }
    }

    // #pragma mark Internal Methods
    private static String getGamePackageName ()
    {
        // default to apk name if data_url_package isn't provided in bfgconfig.json
        String gamePackageName = bfgSettings.getString ("data_url_package", null);
        // A missing or empty data_url_package falls back to the app's own package name, so URLs
        // default to a folder named after the installed package.
        if (gamePackageName == null || gamePackageName.isEmpty ())
        {
            gamePackageName = bfgManager.getParentViewController ().getPackageName ();
        }

        return gamePackageName;
    }
}
