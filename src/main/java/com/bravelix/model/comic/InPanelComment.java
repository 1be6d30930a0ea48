/*
 * Plain record of a comment on one page of an issue, with its coordinate kept as text and the
 * author's details.
 */
package com.bravelix.model.comic;

import java.util.Date;

public class InPanelComment {
	public int id;
	public int userId;
	public int issueId;
	public int pageNo;
	public Date date;
	public String comment;
	public String coordinate;
	public String username;
	public String surname;
	public String avatar;
}//end of class
