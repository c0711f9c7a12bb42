/*
 * Stand-in for the Amazon GameCircle client (a sign-in game service). This is a plain stand-in:
 * nobody is ever signed in here, so every request answers with the error "NOT_SIGNED_IN".
 */
package com.amazon.ags.api;

/**
 * The result of a request: an error name, or none when the request succeeded.
 */
public class RequestResponse {
	
	private final String error;
	
	public RequestResponse(String error) {
		this.error = error;
	}
	
	public boolean isError() {
		return error != null;
	}
	
	public String getError() {
		return error;
	}
	
	@Override
	public String toString() {
		return "RequestResponse(error=" + error + ")";
	}
}
