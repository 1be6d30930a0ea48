/*
 * Flat record of one activity row, with integer codes for its kind, device and privacy, plus the
 * integer constants that name each activity kind.
 */
package com.bravelix.model.community;

import com.bravelix.model.comic.IssueVariation;

import java.util.Date;

public class ActivityModel {
	/**
	 * Codes 1 to 14 are what ActivityType.getType switches on to pick an enum value; any other
	 * value in type yields null there.
	 */
	public static final int purchase = 1;
	public static final int viewCover = 2;
	public static final int startReading = 3;
	public static final int endReading = 4;
	public static final int deleteActivity = 5;
	public static final int readComplete = 6;
	public static final int forumPost = 7;
	public static final int profileChange = 8;
	public static final int shareBlipLink = 9;
	public static final int reviewIssue = 10;
	public static final int newFriendship = 11;
	public static final int achievement = 12;
	public static final int shoutBox = 13;
	public static final int inPanelComment = 14;
	
	public int id;
	public int userId;
	public int issueVariationId;
	public int duration;
	public String forename;
	public String surname;
	public String avatarPublic;
	public String avatarFriend;
	public String details;
	public Date date;
	public int groupId;
	public int privacyLevel;
	/**
	 * Uses the same 1 to 13 numbering that Device.parseInt converts back to a Device.
	 */
	public int deviceId;
	public int type;
	public int panelNumber;
	public int pageNumber;
	public int actionRefId;
	public IssueVariation iv;
}
