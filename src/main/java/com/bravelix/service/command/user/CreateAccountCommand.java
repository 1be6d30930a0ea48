/*
 * Splits a full name once at construction, then runService hands email, both name parts and
 * password with the listener to UserRepository.createAccount.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class CreateAccountCommand extends ServiceCommand {

	private String firstname = "";
	private String surname = "";
	private String email;
	private String password;

	public CreateAccountCommand(String email, String fullname, String password,
			ServiceResponseListener listener) {
		super(listener);
		// Splits at the last space, so "a b c" gives first name "a b" and surname "c"; a name with
		// no space keeps the whole name as first name and a single-space surname.
		if (fullname.lastIndexOf(" ") != -1) {
			firstname = fullname.substring(0, fullname.lastIndexOf(" "));
			surname = fullname.substring(fullname.lastIndexOf(" ") + 1);
		} else {
			firstname = fullname;
			surname = " ";
		}

		this.email = email;
		this.password = password;
	}

	@Override
	public void runService() {
		UserRepository.createAccount(email, firstname, surname, password,
				this.listener);
	}
}
