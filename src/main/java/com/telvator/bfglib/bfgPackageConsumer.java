package com.telvator.bfglib;

import java.util.Vector;

/**
 * Implemented by the owners of a downloadable package (icons, ads). bfgPackageManager unzips the
 * package into getPackagePath(), prunes that folder with getActiveFiles() and then calls updated().
 */
public interface bfgPackageConsumer
{
	/**
	 * The folder the package is unzipped into. null keeps the archive and skips the update.
	 */
	String getPackagePath();

	/**
	 * Top-level file names the package needs in getPackagePath(). Every other top-level file there
	 * is deleted; a missing one makes the manager fetch the full package again. null skips the
	 * clean up.
	 */
	Vector getActiveFiles();

	/**
	 * Called after the package has been unzipped (from the download thread).
	 */
	void updated();
}
