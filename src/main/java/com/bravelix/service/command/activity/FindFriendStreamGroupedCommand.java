/*
 * Packages a request for a user's grouped activity stream under Scope.FRIENDS: the constructor
 * captures user, page size and page, and runService later passes them with the listener to
 * ActivityRepository.findStreamByUserIdGrouped.
 */
package com.bravelix.service.command.activity;

import com.bravelix.model.community.Scope;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.ActivityRepository;

public class FindFriendStreamGroupedCommand extends ServiceCommand {

	private int userId;
	private int pageSize;
	private int page;

	public FindFriendStreamGroupedCommand(int userId, int pageSize, int page, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.pageSize = pageSize;
		this.page = page;
	}
	
	@Override
	public void runService() {
		ActivityRepository.findStreamByUserIdGrouped(userId, pageSize, page, Scope.FRIENDS, listener);
	}

}
