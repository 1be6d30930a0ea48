/*
 * Plain data holder for one grouped activity-feed entry: the acting user, text, timestamp,
 * activity kind and device as enums, plus the friends and issue variations attached.
 */
package com.bravelix.model.community;

import com.bravelix.model.comic.IssueVariation;

import java.util.ArrayList;
import java.util.Date;

public class ActivityGrouped {
	public int userId;
	public String avatar;
	public String firstname;
	public String lastname;
	public String details;
	public String timeStamp;
	public Date date;
	public ActivityType type;
	public int groupId;
	public Device device;
	public ArrayList<ClientUser> friends;
	public ArrayList<IssueVariation> issueVariations;
}
