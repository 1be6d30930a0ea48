/*
 * Keeps an email address and listener, and runService passes them to
 * UserRepository.findByEmailAddress.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class FindUserByEmailCommand extends ServiceCommand {

	/**
	 * Public and not final, so callers can change the address before runService reads it.
	 */
	public String email;

	public FindUserByEmailCommand(String email,
			ServiceResponseListener listener) {
		super(listener);
		this.email = email;
	}

	@Override
	public void runService() {
		UserRepository.findByEmailAddress(email, this.listener);
	}
}
