// Stand-in for the old Facebook Android SDK (com.facebook.android), which is not served.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
