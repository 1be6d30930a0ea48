/*
 * Serializable summary of a comic title: issue count, covers, rating, and publisher and last
 * release kept as strings.
 */
package com.bravelix.model.comic;

import java.io.Serializable;

public class Title implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id, numberOfIssues;
	public String name, coverThumb, publisher, lastRelease, coverSmall;
	public float rating;
	public String coverDescription;
}
