/*
 * Holds a username and password, both package-private and not final, and on runService passes
 * their current values with the listener to UserRepository.login.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class LoginCommand extends ServiceCommand {

	String username;
	String password;

	public LoginCommand(String username, String password,
			ServiceResponseListener listener) {
		super(listener);
		this.username = username;
		this.password = password;
	}

	@Override
	public void runService() {
		UserRepository.login(username, password, this.listener);
	}
}
