/*
 * Keeps a user id and listener, and runService passes them to UserRepository.findById.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class FindUserByIdCommand extends ServiceCommand {

	/**
	 * Package-private, so classes in this package can change it before runService reads it.
	 */
	int userId;

	public FindUserByIdCommand(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}

	@Override
	public void runService() {
		UserRepository.findById(userId, this.listener);
	}
}
