package com.telvator.bfglib;

/**
 * A request whose answer arrives through a bfgURLConnectionListener.
 */
public interface bfgURLConnectionInterface
{
	void start();

	/**
	 * No callback arrives after this.
	 */
	void cancelConnection();
}
