/*
 * Serializable record for an entry in an IssueVariation's creatives array: name parts, avatar, and
 * numeric type with description.
 */
package com.bravelix.model.comic;

import java.io.Serializable;

public class Creative implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String firstname;
	public String lastname;
	public String extraInfo;
	public String avatar;
	public int type;
	public String typeDescription;
}
