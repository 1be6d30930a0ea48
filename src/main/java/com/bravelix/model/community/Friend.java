/*
 * Record of one user's link to another user, with the other user's display details and flags for
 * approval, pending request, follow-only and blocking.
 */
package com.bravelix.model.community;

public class Friend {
	public int userId;
	public int friendId;
	public String firstname;
	public String lastname;
	public String avatar;
	public String location;
	public int points;
	public int level;
	public boolean approved;
	public boolean requested;
	public boolean onlyFollowing;
	public boolean blocked;
}
