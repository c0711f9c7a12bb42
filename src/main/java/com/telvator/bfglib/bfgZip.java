package com.telvator.bfglib;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a zip archive and extracts it into a folder.
 */
public class bfgZip
{
	private static final String TAG = "bfgZip";

	private ZipFile mZipFile;

	/**
	 * Returns false when the file is missing or not a zip archive.
	 */
	public boolean zipOpenFile(String path)
	{
		try
		{
			mZipFile = new ZipFile(path);
		}
		catch (IOException e)
		{
			Log.d(TAG, "zipOpenFile failed for " + path + ": " + e);
			mZipFile = null;
		}
		return mZipFile != null;
	}

	/**
	 * Extracts every entry below dir, creating folders as needed. Existing files are replaced only
	 * when overwrite is true. A read or write error stops the extraction and returns false.
	 */
	public boolean unzipFileTo(String dir, boolean overwrite)
	{
		boolean success = true;
		try
		{
			File root = new File(dir);
			root.mkdirs();

			Enumeration<? extends ZipEntry> entries = mZipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(root, entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else if (overwrite || !target.exists())
				{
					target.getParentFile().mkdirs();
					InputStream in = mZipFile.getInputStream(entry);
					FileOutputStream out = new FileOutputStream(target);
					try
					{
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, read);
						}
					}
					finally
					{
						out.close();
						in.close();
					}
				}
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, "unzipFileTo failed for " + dir + ": " + e);
			success = false;
		}
		return success;
	}

	public void zipCloseFile()
	{
		if (mZipFile != null)
		{
			try
			{
				mZipFile.close();
			}
			catch (IOException e)
			{
				// Nothing to do
			}
			mZipFile = null;
		}
	}
}
