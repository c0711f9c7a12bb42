/*
 * Stand-in for the Amazon GameCircle client (a sign-in game service). This is a plain stand-in:
 * nobody is ever signed in here, so every request answers with the error "NOT_SIGNED_IN".
 */
package com.amazon.ags.api;

/**
 * The handle of a request; its result goes to the callback given to setCallback.
 */
public class AGResponseHandle<T> {
	
	private final T response;
	
	public AGResponseHandle(T response) {
		this.response = response;
	}
	
	/**
	 * The answer is already known, so the callback gets it at once.
	 */
	public void setCallback(AGResponseCallback<T> callback) {
		callback.onComplete(response);
	}
}
