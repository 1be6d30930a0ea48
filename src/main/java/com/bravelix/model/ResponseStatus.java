/*
 * Service reply: UserManager checks isSuccess and parses data as the user id.
 */
package com.bravelix.model;

import java.io.Serializable;

public class ResponseStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean isSuccess;
	public String message;
	public String data;
}
