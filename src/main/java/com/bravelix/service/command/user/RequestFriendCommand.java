/*
 * Stores the requesting user's id and the id of the user asked to be a friend, then runService
 * passes them in that order with the listener to FriendRepository.requestFriend.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.FriendRepository;

public class RequestFriendCommand extends ServiceCommand {

	private int userId;
	private int requestedFriendId;

	public RequestFriendCommand(int userId, int requestedFriendId,
			ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.requestedFriendId = requestedFriendId;
	}

	@Override
	public void runService() {
		FriendRepository.requestFriend(userId, requestedFriendId, this.listener);
	}
}
