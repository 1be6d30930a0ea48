/*
 * Serializable publisher record referenced by issue variations, with counts, ownership flags, name
 * and logo.
 */
package com.bravelix.model.comic;

import java.io.Serializable;

public class Publisher implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id, numComics, numIssues;
	public boolean creatorOwned, exclusive, independent;
	public String name, logo;
}//end of class
