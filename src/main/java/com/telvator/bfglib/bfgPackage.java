package com.telvator.bfglib;

import java.io.FileOutputStream;

/**
 * One queued package download: its URL, the local archive it is written to, the attempts made so
 * far and the consumer that receives the unzipped files.
 */
public class bfgPackage
{
	private String url;
	private String filename;
	private int retryCount;
	private FileOutputStream outputStream;
	private bfgPackageConsumer consumer;

	/**
	 * The archive path is named after the URL given here and never changes afterwards, so the
	 * "&full_package=true" that seturl may append later still writes to the same file.
	 */
	public bfgPackage(String url, bfgPackageConsumer consumer)
	{
		this.url = url;
		this.consumer = consumer;
		this.retryCount = 0;
		this.filename = bfgUtils.getExternalCachePath() + "/packages/" + bfgUtils.calculateMD5(url) + ".zip";
	}

	public String geturl() { return url; }
	public void seturl(String url) { this.url = url; }

	/**
	 * Gets the full path of the local archive
	 */
	public String getfilename() { return filename; }

	public int getretryCount() { return retryCount; }
	public void setretryCount(int retryCount) { this.retryCount = retryCount; }

	public FileOutputStream getoutputStream() { return outputStream; }
	public void setoutputStream(FileOutputStream outputStream) { this.outputStream = outputStream; }

	public bfgPackageConsumer getconsumer() { return consumer; }
}
