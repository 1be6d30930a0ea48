/*
 * Follows the same pattern for UserRepository.countUserCollection: the constructor only stores the
 * user id and listener, and the repository is called only when runService runs.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class GetUserCollectionCount extends ServiceCommand {

	private int userId;

	public GetUserCollectionCount(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}

	@Override
	public void runService() {
		UserRepository.countUserCollection(userId, this.listener);
	}
}
