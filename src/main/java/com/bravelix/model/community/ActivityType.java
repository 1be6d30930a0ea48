/*
 * Enum of activity kinds, with a lookup that turns the integer codes named in ActivityModel, as
 * held in its type field, into the enum that ActivityGrouped stores.
 */
package com.bravelix.model.community;

public enum ActivityType{
	/**
	 * Declaration order matches the codes (ordinal plus one), but getType maps each code by name,
	 * so reordering these constants does not change its result.
	 */
	PURCHASE,VIEW_COVER,START_READING,END_READING,DELETE_ACTIVITY,READ_COMPLETE,FORUM_POST,PROFILE_CHANGE,SHARE_BLIP_LINK,REVIEW_ISSUE, NEW_FRIENDSHIP, ACHIEVEMENT, SHOUTBOX, IN_PANEL_COMMENT;
	
	/**
	 * Converts an ActivityModel code to its enum, e.g. 4 gives END_READING; 0, negatives and codes
	 * above 14 leave type null, so callers must handle a null result.
	 */
	public static ActivityType getType(int code){
		ActivityType type = null;
		switch(code){
			case ActivityModel.purchase: type = ActivityType.PURCHASE; break; 
			case ActivityModel.viewCover: type = ActivityType.VIEW_COVER; break; 
			case ActivityModel.startReading: type = ActivityType.START_READING; break; 
			case ActivityModel.endReading: type = ActivityType.END_READING; break; 
			case ActivityModel.deleteActivity: type = ActivityType.DELETE_ACTIVITY; break; 
			case ActivityModel.readComplete: type = ActivityType.READ_COMPLETE; break; 
			case ActivityModel.forumPost: type = ActivityType.FORUM_POST; break; 
			case ActivityModel.profileChange: type = ActivityType.PROFILE_CHANGE; break; 
			case ActivityModel.shareBlipLink: type = ActivityType.SHARE_BLIP_LINK; break; 
			case ActivityModel.reviewIssue: type = ActivityType.REVIEW_ISSUE; break; 
			case ActivityModel.newFriendship: type = ActivityType.NEW_FRIENDSHIP; break; 
			case ActivityModel.achievement: type = ActivityType.ACHIEVEMENT; break; 
			case ActivityModel.shoutBox: type = ActivityType.SHOUTBOX; break; 
			case ActivityModel.inPanelComment: type = ActivityType.IN_PANEL_COMMENT; break; 
		}
		return type;
	}
}
