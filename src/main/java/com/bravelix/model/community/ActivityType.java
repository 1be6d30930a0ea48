package com.bravelix.model.community;

public enum ActivityType{
	PURCHASE,VIEW_COVER,START_READING,END_READING,DELETE_ACTIVITY,READ_COMPLETE,FORUM_POST,PROFILE_CHANGE,SHARE_BLIP_LINK,REVIEW_ISSUE, NEW_FRIENDSHIP, ACHIEVEMENT, SHOUTBOX, IN_PANEL_COMMENT;
	
	/**
	 * Maps the codes from ActivityModel, which start at 1, so code 1 is PURCHASE although PURCHASE
	 * has ordinal 0. Do not swap this for ordinal(). Codes outside 1..14 return null.
	 */
	public static ActivityType getType(int code){
		ActivityType type = null;
		switch(code){
			case 1: type = ActivityType.PURCHASE; break; 
			case 2: type = ActivityType.VIEW_COVER; break; 
			case 3: type = ActivityType.START_READING; break; 
			case 4: type = ActivityType.END_READING; break; 
			case 5: type = ActivityType.DELETE_ACTIVITY; break; 
			case 6: type = ActivityType.READ_COMPLETE; break; 
			case 7: type = ActivityType.FORUM_POST; break; 
			case 8: type = ActivityType.PROFILE_CHANGE; break; 
			case 9: type = ActivityType.SHARE_BLIP_LINK; break; 
			case 10: type = ActivityType.REVIEW_ISSUE; break; 
			case 11: type = ActivityType.NEW_FRIENDSHIP; break; 
			case 12: type = ActivityType.ACHIEVEMENT; break; 
			case 13: type = ActivityType.SHOUTBOX; break; 
			case 14: type = ActivityType.IN_PANEL_COMMENT; break; 
		}
		return type;
	}
}
