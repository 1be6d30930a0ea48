package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

/**
 * Order matters: bravelixUserId goes first and shellUserId second, so swapping them reverses
 * their roles in mergeUserShellAccount.
 */
public class MergeAccountCommand extends ServiceCommand {

	int bravelixUserId;
	int shellUserId;

	public MergeAccountCommand(int bravelixUserId, int shellUserId,
			ServiceResponseListener listener) {
		super(listener);
		this.bravelixUserId = bravelixUserId;
		this.shellUserId = shellUserId;
	}

	@Override
	public void runService() {
		UserRepository.mergeUserShellAccount(bravelixUserId, shellUserId, this.listener);
	}
}
