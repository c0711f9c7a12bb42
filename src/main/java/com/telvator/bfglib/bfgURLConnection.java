package com.telvator.bfglib;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET run on its own thread. The listener is called from that thread: the status code,
 * the whole body once as byte[], then connectionDidFinishLoading. On an exception only the error
 * string is sent. For an error status (400 and up) the error body, if any, is sent as the body.
 */
public class bfgURLConnection implements bfgURLConnectionInterface
{
	private static final String TAG = "bfgURLConnection";

	private final String url;
	private final bfgURLConnectionListener listener;
	private volatile boolean cancelled = false;
	private volatile HttpURLConnection connection;

	public bfgURLConnection(String url, bfgURLConnectionListener listener)
	{
		// The URL's keywords (VAR_...) are replaced before it is fetched.
		this.url = bfgUtils.replaceURLKeywords(url);
		this.listener = listener;
	}

	@Override
	public void start()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				load();
			}
		}, TAG).start();
	}

	@Override
	public void cancelConnection()
	{
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null)
		{
			conn.disconnect();
		}
	}

	/**
	 * The request is read whole before the listener hears anything, so an exception thrown by
	 * the listener is its own and never reported as a failed request.
	 */
	private void load()
	{
		Log.d(TAG, "GET " + url);
		int statusCode;
		byte[] body = new byte[0];
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			connection = conn;
			try
			{
				conn.setRequestMethod("GET");
				statusCode = conn.getResponseCode();
				InputStream is = (statusCode < 400) ? conn.getInputStream() : conn.getErrorStream();
				if (is != null)
				{
					body = bfgUtils.readBytes(is);
				}
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "request failed: " + url + ": " + e);
			if (!cancelled)
			{
				listener.connection(this, e.toString());
			}
			return;
		}

		if (!cancelled)
		{
			listener.connection(this, statusCode);
		}
		if (!cancelled)
		{
			listener.connection(this, body);
		}
		if (!cancelled)
		{
			listener.connectionDidFinishLoading(this);
		}
	}
}
