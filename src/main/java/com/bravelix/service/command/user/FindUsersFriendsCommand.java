/*
 * Keeps a user id and listener, and runService passes both to FriendRepository.findFriends.
 * Nothing runs at construction; the repository is called only from runService.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.FriendRepository;

public class FindUsersFriendsCommand extends ServiceCommand {

	private int userId;

	public FindUsersFriendsCommand(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}

	@Override
	public void runService() {
		FriendRepository.findFriends(userId, this.listener);
	}
}
