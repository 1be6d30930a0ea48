package com.facebook.android;

/**
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): the error the
 * service answers, thrown by Util.parseJson.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
