/*
 * Stores a user id and the id of the friend to remove, then runService passes both, in that order,
 * with the stored listener to FriendRepository.deleteFriend.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.FriendRepository;

public class DeleteFriendCommand extends ServiceCommand {

	private int userId;
	private int friendUserId;

	public DeleteFriendCommand(int userId, int friendUserId,
			ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.friendUserId = friendUserId;
	}

	@Override
	public void runService() {
		FriendRepository.deleteFriend(userId, friendUserId, this.listener);
	}
}
