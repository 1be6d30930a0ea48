/*
 * Captures a user id, paging values and a reference date, then on runService asks
 * ActivityRepository for that user's friend stream and reports to the listener given to the
 * constructor.
 */
package com.bravelix.service.command.activity;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.ActivityRepository;

import java.util.Date;

public class FindFriendsStreamCommand extends ServiceCommand {

	private int userId;
	private int pageSize;
	private int page;
	/**
	 * Fixed at construction, so every run of the same instance queries against this date.
	 */
	private Date currentDate;

	public FindFriendsStreamCommand(int userId, int pageSize, int page, Date currentDate, ServiceResponseListener listener) {
		super(listener);
		this.pageSize = pageSize;
		this.page = page;
		this.currentDate = currentDate;
		this.userId = userId;
	}
	
	@Override
	public void runService() {
		ActivityRepository.findFriendStreamByUserId(userId, pageSize, page, currentDate, listener);

	}

}
