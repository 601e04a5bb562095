/* Part of the Facebook stand-in (see Facebook): an error Facebook answered. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
