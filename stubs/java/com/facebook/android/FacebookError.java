// Stand-in for the Facebook Android SDK's FacebookError: the error a Graph answer reports in its
// "error" member. Unchecked, as in the SDK, so callers may catch it or not.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only a message; the SDK's FacebookError can also carry an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
