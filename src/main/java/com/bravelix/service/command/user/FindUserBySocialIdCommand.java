/*
 * Looks up a user by a social id paired with its type id: both strings are stored at construction,
 * and runService passes them, in that order, with the listener to
 * UserRepository.findUserBySocialId.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class FindUserBySocialIdCommand extends ServiceCommand {

	private String socialId;
	private String socialTypeId;

	public FindUserBySocialIdCommand(String socialId, String socialTypeId,
			ServiceResponseListener listener) {
		super(listener);
		this.socialId = socialId;
		this.socialTypeId = socialTypeId;
	}

	@Override
	public void runService() {
		UserRepository.findUserBySocialId(socialId, socialTypeId, this.listener);
	}
}
