/*
 * Wraps an accept-friend call so it can run later: the constructor stores both ids and the
 * listener, and runService passes them in that order to FriendRepository.acceptFriend.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.FriendRepository;

public class AcceptFriendCommand extends ServiceCommand {

	private int userId;
	private int requestorId;

	public AcceptFriendCommand(int userId, int requestorId,
			ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.requestorId = requestorId;
	}

	@Override
	public void runService() {
		FriendRepository.acceptFriend(userId, requestorId, this.listener);
	}
}
