/*
 * Plain record of one user's ratings and comments, keyed by ivId and userId.
 */
package com.bravelix.model.comic;

public class Review {

	public int id, ivId, userId, overall, art, story, cover;
	public String comments;
	
}
