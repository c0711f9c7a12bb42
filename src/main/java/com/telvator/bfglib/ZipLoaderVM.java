package com.telvator.bfglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads files from a zip asset and caches their contents in memory.
 */
public class ZipLoaderVM
{

	/**
	 * Asset path given to initFromZipFile. Every uncached read opens the archive again from this
	 * path.
	 */
	private String zipFilename;
	/**
	 * Maps each entry name to its size and, once read, its bytes. It is filled only at init, so a
	 * name not found here returns null without the archive being opened.
	 */
	private Hashtable<String,CachedZipFile> filenames;
	/**
	 * Counts entries as they are read. A name that appears twice in the archive counts twice, but
	 * the map keeps only the last one.
	 */
	private int entryCount;
	
	private class CachedZipFile
	{
		/* Fields */
		public int size;
		public byte[] data;

		public CachedZipFile(long size) {
			// The size comes from the entry header during indexing and later fixes the length of
			// the read buffer; a header without it gives -1, and the entry is then read to its end.
			this.size = (int)size;
			this.data = null;
		}
	}
	
	/**
	 * Indexes the archive by reading every entry name once; no file data is read here. Returns
	 * null if there is no base context or if opening or scanning throws. Any partly built index is
	 * dropped.
	 */
	public static ZipLoaderVM initFromZipFile(String zipfile)
	{
		ZipLoaderVM zipLoader = null;

		try
		{
			Context context = bfgManager.getBaseContext();
			if(context != null)
			{
				AssetManager assetManager = context.getAssets();
				InputStream is = assetManager.open(zipfile);
				BufferedInputStream bis = new BufferedInputStream(is);
				ZipInputStream zis = new ZipInputStream(bis);
				
				zipLoader = new ZipLoaderVM();
				zipLoader.zipFilename = zipfile;
				zipLoader.filenames = new Hashtable<String,CachedZipFile>();
				zipLoader.entryCount = 0;
				
				try
				{
					ZipEntry ze;
					while ((ze = zis.getNextEntry()) != null)
					{
						zipLoader.filenames.put(ze.getName(), zipLoader.new CachedZipFile(ze.getSize()));
						++(zipLoader.entryCount);
					}
				}
				finally
				{
					zis.close();
				}
			}
		}
		catch(Exception ex)
		{
			zipLoader = null;
		}
		
		return zipLoader;
	}

	public int getNumFiles()
	{
		return entryCount;
	}
	
	/**
	 * Uses bfgUtils.deviceAppropriateFormats to allow device-specific versions of
	 * files in the zip.  Returns the name of the first matching entry or the filename parameter itself if there is none, so this will always
	 * return a valid value.
	 * @param filename a filename
	 * @return the first entry which matches a format in bfgUtils.deviceAppropriateFormats, if any, otherwise the filename parameter
	 */
	public String findDeviceAppropriateName(String filename) {
		
		String filenamePart = null;
		String filenameExtension = "";
		
		// The last dot splits name from extension: "a.tar.gz" gives "a.tar" and "gz". A name with
		// no dot is used whole, with an empty extension.
		int nPeriod = filename.lastIndexOf('.');
		if (nPeriod != -1) {
			filenamePart = filename.substring(0, nPeriod);
			filenameExtension = filename.substring(nPeriod + 1);
		}

		if (filenamePart == null) {
			filenamePart = filename;
		}
		
		// Each format gets the base name, then the extension. The first result that names an
		// indexed entry wins, so array order sets the preference.
		String[] formats = bfgUtils.deviceAppropriateFormats();
		if (formats != null) {
			for (String format : formats) {
				String entry = String.format(format, filenamePart, filenameExtension);
		        Object value = this.filenames.get(entry);
		        if (value != null) {
		        	return entry;
		        }
			}
		}
		
		return filename;
	}
	
	//
	// All functions below read from currently open zip file.
	//
	
	public byte[] fileAddress(String filename)
	{
		//
		// this function searches within the zip for the file
		// and then returns it's bytes.
		//
        byte[] pData	= null;

		// From here on, the mapped name is used both as the cache key and as the name searched for
		// in the archive.
		filename = findDeviceAppropriateName(filename);
        CachedZipFile zf = filenames.get(filename);
        if(zf == null)
        {
        	pData = null;
        }
        else
        {
        	// The cached array itself is returned, not a copy, so writing into it changes what
        	// later callers get.
        	if(zf.data != null)
        	{
        		//
        		// file was previously cached
        		//
        		pData = zf.data;
        	}
        	else
        	{
        		//
        		// load the file from the zip
        		//
	        	try
	        	{
	        		Context context = bfgManager.getBaseContext();
	        		if(context != null)
	                {
                        AssetManager assetManager = context.getAssets();
                    	InputStream is = assetManager.open(zipFilename);
                    	BufferedInputStream bis = new BufferedInputStream(is);
                    	ZipInputStream zis = new ZipInputStream(bis);
            			try
                    	{
	                    	ZipEntry ze;
	                    	// Entries are streamed in archive order until the name matches.
	                    	while ((ze = zis.getNextEntry()) != null)
	            			{
	                			if(ze.getName().equals(filename))
	                			{
	                				// a header that leaves the size out (-1) is read to the entry's end
	                				if(zf.size < 0)
	                				{
	                					zf.data = bfgUtils.readBytes(zis);
	                					zf.size = zf.data.length;
	                					break;
	                				}
	                				zf.data = new byte[zf.size];
	                				int offset = 0;
	                				int rc = 0;
	                				// stop at end of stream or once the buffer is full
	                				while (rc >= 0 && offset < zf.size)
	                				{
		                				rc = zis.read(zf.data, offset, zf.size - offset);
		                				offset += rc;
	                				}
                					break;
	                			}
	            			}
                    	}
            			finally
            			{
            				zis.close();
            			}
	                }
	            }
	        	catch(Exception ex)
	        	{
	        		// a partly read buffer is not kept
	        		zf.data = null;
	        	}
	        	// If no entry matched, data stays null and the next call scans the archive again.
	        	pData = zf.data;
        	}
        }

		return pData;
	}
	/**
	 * Reads and parses a JSON file from the zip.
	 * @param file The path of the file within the zip
	 * @return the parsed contents of the JSON file
	 */
	public Hashtable<String,Object> objectFromJSONFile(String file)
	{
		return bfgSettings.readFromJSON(fileAsText(file), null);
	}

	public String fileAsText(String filename)
	{
		byte[] data = fileAddress(filename);
		
		if (data == null) {
			return null;
		}
		
		// Decodes with the platform default charset.
		return new String(data);
	}
	
	public Bitmap fileAsImage(String filename)
	{
		// because the image may be stored with a different extension, try multiple extensions

		String[] extensions = { "png", "jpg" };
		String fileAttempt = null;

		// strip extension
		String baseFilename = null;
    	int nPeriod = filename.lastIndexOf('.');
    	if (nPeriod != -1) {
    		baseFilename = filename.substring(0, nPeriod);
		}
    	
    	if (baseFilename != null) {
    		filename = baseFilename;
    	}
		
		// png is tried before jpg, so when both exist the png is used. Each attempt also goes
		// through device-specific name mapping.
		for (int i = 0; i < extensions.length; ++i) {
			fileAttempt = filename + "." + extensions[i];
			if (fileAddress(fileAttempt) != null) {
				break;
			}
			fileAttempt = null;
		}
		
		Bitmap image = null;
		if (fileAttempt != null) {
			// This repeats the lookup that just succeeded, so it is served from the cache.
			byte[] data = fileAddress(fileAttempt);
			image = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		return image;
	}
	
	public byte[] fileAsSoundData(String fullpath)
	{
		//
		// loading sound from the zip is not supported
		//
		return null;
	}
	
	/**
	 * Drops the cached bytes and the index. Afterwards every lookup returns null, while
	 * getNumFiles still reports the old count.
	 */
	public void destroy()
	{
		if(filenames != null)
		{
			Set<String> keys = filenames.keySet();
			for(String key : keys)
			{
				CachedZipFile value = filenames.get(key);
				value.data = null;
			}
			filenames.clear();
		}
	}
}
