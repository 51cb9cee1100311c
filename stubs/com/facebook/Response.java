/*
 * Stand-in for the Facebook SDK's response (a sign-in service is not rebuilt here): it carries
 * only whether the request failed.
 */
package com.facebook;

public class Response {
	
	private Exception error;
	
	Response(Exception error) {
		this.error = error;
	}
	
	/**
	 * The SDK's getError gives a FacebookRequestError, not an Exception.
	 */
	public Exception getError() {
		return error;
	}
}
