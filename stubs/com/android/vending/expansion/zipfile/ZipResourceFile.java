/*
 * Stand-in for ZipResourceFile of the APK expansion-file zip library (not served as a package).
 * This is a plain stand-in with just what the video player uses: the zip's directory is read with
 * commons-compress, and getAssetFileDescriptor hands out a descriptor over a stored (uncompressed)
 * entry's bytes in the zip, as MediaPlayer.setDataSource(fd, offset, length) needs.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public class ZipResourceFile {
	
	private static final String TAG = "ZipResourceFile";
	
	private final File zipFile;
	private final HashMap<String, ZipArchiveEntry> entries = new HashMap<String, ZipArchiveEntry>();
	
	/**
	 * Reads the entries of the zip at zipPath.
	 */
	public ZipResourceFile(String zipPath) throws IOException {
		zipFile = new File(zipPath);
		
		try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				entries.put(entry.getName(), entry);
			}
		}
	}
	
	/**
	 * A descriptor over the entry's bytes (the zip file, the entry's data offset and size); null
	 * when the entry is missing or compressed (compressed bytes cannot be read in place).
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		ZipArchiveEntry entry = entries.get(assetPath);
		
		if (entry == null || entry.getMethod() != ZipEntry.STORED) {
			Log.d(TAG, "no stored entry " + assetPath + " in " + zipFile);
			return null;
		}
		
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getCompressedSize());
		} catch (FileNotFoundException e) {
			Log.d(TAG, "cannot open " + zipFile + ": " + e);
			return null;
		}
	}
}
