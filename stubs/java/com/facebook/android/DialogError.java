// Stand-in for the Facebook Android SDK's DialogError: a sign-in or dialog that failed to load
// (HTTP or I/O error).
package com.facebook.android;

public class DialogError extends Throwable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Takes only a message; the SDK's DialogError also carries an error code and the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
