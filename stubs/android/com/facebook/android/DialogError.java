/*
 * Unlike the SDK's class, it holds no error code or failing URL.
 */
package com.facebook.android;

/**
 * Stand-in for the Facebook SDK (a sign-in service that can't be reached here): a dialog that
 * failed. The stand-in's dialogs always complete, so nothing raises it.
 */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
