package com.telvator.bfglib;

/**
 * Receives a request's answer, in this order: the status code, the whole body once, then
 * connectionDidFinishLoading. A failed request gets only the error string instead.
 */
public interface bfgURLConnectionListener
{
	void connection(bfgURLConnectionInterface connection, int statusCode);

	void connection(bfgURLConnectionInterface connection, byte[] data);

	void connection(bfgURLConnectionInterface connection, String error);

	void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
