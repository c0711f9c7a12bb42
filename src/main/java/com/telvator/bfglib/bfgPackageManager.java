package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Vector;

/**
 * Queues package downloads and runs them one at a time. The head of packages is always the package
 * being downloaded, and every connection callback below acts on packages.get(0).
 */
public class bfgPackageManager implements bfgURLConnectionListener
{
    private static final String TAG = "bfgPackageManager";
    private static final int MAX_RETRY_COUNT = 3;

    private Vector<bfgPackage> packages = new Vector<>();
    /**
     * Handler() binds to the looper of the thread that first builds the shared instance, so every
     * download attempt starts on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Gets the packages for this bfgPackageManager
     */
    public Vector<bfgPackage> getpackages() { return packages; }

    private static bfgPackageManager z_sharedInstance;

    /**
     * Get the shared (i.e. singleton) instance of bfgPackageManager
     */
    public static bfgPackageManager sharedInstance()
    {
        // Lazy and unsynchronized, so the first caller's thread decides which looper mHandler
        // uses.
        if( z_sharedInstance == null )
        {
            z_sharedInstance = new bfgPackageManager();
        }
        return z_sharedInstance;
    }

    public void addPackage( String url, bfgPackageConsumer consumer )
    {
        // Packages added through this entry point always request the full archive.
        bfgPackage bp = new bfgPackage( url, consumer );
        setPackageFull( bp );
        addPackage( bp );
    }

    private void addPackage( bfgPackage bp )
    {
        Log.d(TAG, "addPackage called url = " + bp.geturl() + ", filename = " + bp.getfilename());
        packages.add( bp );
        // A download starts only when the queue goes from empty to one entry. Otherwise the
        // download in progress posts the next one when it finishes.
        if( packages.size() == 1 )
        {
            downloadNextPackage();
        }
    }

    private void setPackageFull( bfgPackage bp )
    {
        // Appends the flag only once, so calling this repeatedly never duplicates it. The URL is
        // expected to already carry a query string.
        if( bp.geturl().indexOf( "&full_package=true" ) == -1 )
        {
            bp.seturl(bp.geturl() + "&full_package=true");
        }
    }

    private void downloadNextPackage()
    {
        // Posts rather than calling directly, so callbacks never recurse into a new download and
        // all attempts run on mHandler's thread.
        // A post still pending is replaced, so one attempt runs for the head package.
        mHandler.removeCallbacks(mDownloadInvoker);
        mHandler.post(mDownloadInvoker);
    }

    private Runnable mDownloadInvoker = new Runnable()
    {
        @Override
        public void run()
        {
            downloadOperation();
        }
    };

    /**
     * Every attempt on the head package increments its retry count first. With MAX_RETRY_COUNT 3,
     * attempts 1 to 3 download, attempt 3 forces the full archive, and attempt 4 drops the package
     * and moves on.
     */
    private void downloadOperation()
    {
        Log.d( TAG, "downloadOperation called" );

        if( packages.size() > 0 )
        {
            bfgPackage bp = packages.get( 0 );

            // Bump up the retry attempt count
            bp.setretryCount( bp.getretryCount() + 1 );

            if( bp.getretryCount() > MAX_RETRY_COUNT )
            {
                // Remove it, closing the stream its failed attempts left open
                try { if (bp.getoutputStream() != null) bp.getoutputStream().close(); } catch (Exception e) { }
                packages.remove( 0 );
                // Moves straight to the next queued package without another post.
                downloadOperation();
            }
            else
            {
                if( bp.getretryCount() == MAX_RETRY_COUNT )
                {
                    // If on last retry attempt, then get full_package zip instead of delta zip
                    setPackageFull( bp );
                }

                // Create the output directory we need
                String directory = bfgUtils.stringByDeletingLastPathComponent(bp.getfilename());
                File file = new File(directory);
                boolean exists= file.exists();
                // If the output directory can't be created, the whole queue is dropped and nothing
                // further is posted.
                if((!exists) && (!file.mkdirs()) )
                {
                    Log.d(TAG, "Failed to create output directory: " + directory);
                    Log.d(TAG, "Clearing list of files to download");
                    packages.clear();
                }
                else
                {
                    // A stream left open by an earlier attempt is reused. After a finished
                    // download it is null, so a new FileOutputStream truncates the archive.
                    if (bp.getoutputStream() == null)
                    {
                        try
                        {
                            bp.setoutputStream( new FileOutputStream(bp.getfilename()) );
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Exception encountered creating output stream: " + bp.getfilename());
                        }
                    }
                    if( bp.getoutputStream() == null )
                    {
                        Log.d(TAG, "Failed to create filestream: " + bp.getfilename());
                        // Retried like a failed connection, so the package is dropped in the end
                        downloadNextPackage();
                    }
                    else
                    {
                        String packageUrl = bp.geturl();
                        Log.d(TAG, "Download URL = " + bp.geturl());
                        // This manager is the listener, so the callbacks below receive the body
                        // and completion.
                        new bfgURLConnection(packageUrl, this).start();
                    }
                }
            }
        }
    }

    /**
     * On success, deletes the archive, prunes stale files and notifies the consumer. On an open or
     * unzip failure, re-queues the same bfgPackage so its retry count carries over.
     */
    private void unzipFile( bfgPackage bp )
    {
        boolean deleteArchive = true;       // Assume all is well
        bfgZip zip = new bfgZip();
        if( zip.zipOpenFile(bp.getfilename()) )
        {
            String packagePath = bp.getconsumer().getPackagePath();
            // With no package path, the archive is kept, the consumer is not notified and nothing
            // is re-queued.
            if( packagePath == null )
            {
                // This is just an assert case
                deleteArchive = false;       // Likely something went wrong
            }
            else if( zip.unzipFileTo(packagePath, true) )
            {
                // All good!
                Log.d(TAG, "Unzip success! Path = " + bp.getfilename());
            }
            else
            {
                Log.d(TAG, "Failure to unzip archive");

                // Add the archive to the download queue again based on the current retry count
                addPackage( bp );
                deleteArchive = false;
            }
            zip.zipCloseFile();
        }
        else
        {
            Log.d(TAG, "Failure to open archive");

            // Add the archive to the download queue again based on the current retry count
            addPackage( bp );
            deleteArchive = false;
        }

        if( deleteArchive )
        {
            bfgUtils.deleteFile( bp.getfilename() );
            Log.d(TAG, "success in dowloading and setting up package alerting consumer");
            // The consumer's updated() runs whether or not cleanupCache re-queued the package.
            cleanupCache(bp);
            bp.getconsumer().updated();
        }
    }

    /**
     * Returns true when the consumer gives no active-file list, or when all active files are
     * present; in that case every top-level entry not on the list is deleted. If any active file
     * is missing, it deletes nothing, re-queues the full archive and returns false.
     */
    private boolean cleanupCache(bfgPackage bp)
    {
        // Did it unzip okay?  And does the consumer support cleanup cache?
        // First clean up the cache and then retry the package so that it redownloads the full
        Vector activeFiles = bp.getconsumer().getActiveFiles();
        if( activeFiles != null )
        {
            // Get the directory listing of the package folder
            File dirFile = new File( bp.getconsumer().getPackagePath() );
            File[] files = dirFile.listFiles();

            // Use a set to determine which files are there but aren't supposed to be
            HashSet<String> removableFiles = new HashSet<>();
            // A set, so duplicate active entries are checked once.
            HashSet<Object> cacheFiles = new HashSet<>();

            // Align the files array into the remove array which tentatively stores the
            // cached files that exist
            for( int i = 0; i < files.length; ++i )
            {
                removableFiles.add( files[i].getName() );
            }

            // aligned the fileArray with the cache array, Because the content could consists of webp images,
            // which not need to precaching/activating;so we won't remove those webp images(even if it's a active file),
            // the changing extension webp files will not interrupt consistency checking
            for( int i = 0; i < activeFiles.size(); ++i )
            {
                cacheFiles.add( activeFiles.get(i) );
            }

            // Now reduce the cache files down using the cache array
            Object[] cacheArray = cacheFiles.toArray();
            for( int i = 0; i < cacheArray.length; ++i )
            {
                String testFilename = cacheArray[i].toString();
                String webpTestFilename = bfgUtils.changeExtension(testFilename, "webp");
                // An active file counts as present under its own name or with a webp extension.
                // For example, "bg.png" is satisfied by "bg.webp".
                if( removableFiles.contains(testFilename) || removableFiles.contains(webpTestFilename))
                {
                    // Remove the file from the remove array
                    removableFiles.remove( testFilename );
                    // Both names leave the delete set, so neither variant is removed.
                    removableFiles.remove(webpTestFilename);
                }
                else
                {
                    // Drat!  The required file isn't found.  If we have
                    // a delta download, this could be serious since we may no longer
                    // be in sync.  Attempt it again to redownload full though so that
                    // in the next run, we should be good to go again as we'll have our full
                    // archive in place
                    setPackageFull( bp );
                    // When called from connectionDidFinishLoading, this appends behind the head,
                    // which is removed right after unzipFile returns.
                    addPackage( bp );

                    return false;
                }
            }

            // Files that are present but not active are just left lying
            // around, clean them up accordingly
            Object[] removableFileArray = removableFiles.toArray();
            for( int i = 0; i < removableFileArray.length; ++i )
            {
                String testFilename = removableFileArray[i].toString();
                bfgUtils.deleteFile(bp.getconsumer().getPackagePath() + "/" + testFilename);
            }

        }
        return true;
    }


    @Override
    public void connection( bfgURLConnectionInterface bfgcon, int statusCode )
    {
        // A non-200 status is only logged. The download continues and any body is still written to
        // the archive file.
        if( statusCode != HttpURLConnection.HTTP_OK )
        {
            Log.d(TAG, "connection didReceiveResponse bad status Code = " + statusCode);
        }
    }

    @Override
    public void connection(bfgURLConnectionInterface bfgcon, byte[] data)
    {
        // Each chunk is appended to the head package's stream. Write failures are ignored.
        if( packages != null )
        {
            if( packages.size() > 0 )
            {
                try
                {
                    bfgPackage bp = packages.get(0);
                    if (bp.getoutputStream() != null)
                    {
                        bp.getoutputStream().write(data);
                        bp.getoutputStream().flush();
                    }
                }
                catch( Exception e )
                {
                    // No action to take
                }
            }
        }
    }

    @Override
    public void connection( bfgURLConnectionInterface bfgcon, String error )
    {
        // The head package stays in place, so the posted attempt retries it and bumps its retry
        // count.
        downloadNextPackage();
    }

    @Override
    public void connectionDidFinishLoading( bfgURLConnectionInterface bfgcon )
    {
        if( packages != null )
        {
            if( packages.size() > 0 )
            {
                bfgPackage bp = packages.get(0);
                if (bp.getoutputStream() != null)
                {
                    try
                    {
                        // Closed and cleared before unzipping, so the archive is complete on disk
                        // and a retry opens a fresh stream.
                        bp.getoutputStream().close();
                        bp.setoutputStream(null);
                    }
                    catch (Exception e)
                    {
                        // Not much to do here
                    }
                }

                // If unzipFile re-queues bp, the queue briefly holds it twice. addPackage then
                // sees a size above one and does not start a download, and remove(0) below drops
                // the head copy. For [bp], this goes [bp, bp] then [bp], and the post at the end
                // retries it.
                unzipFile( bp );
                packages.remove(0);
            }
        }
        downloadNextPackage();
    }

}
