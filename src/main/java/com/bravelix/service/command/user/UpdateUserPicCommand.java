/*
 * Stores a user id, a thumbnail string and a privateOnly flag, and runService forwards all three
 * with the listener to UserRepository.updateUserPic.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class UpdateUserPicCommand extends ServiceCommand {

	private int userId;
	private String thumbnail;
	/**
	 * Passed on as given; this class never reads or changes it, so its meaning rests with
	 * updateUserPic.
	 */
	private boolean privateOnly;

	public UpdateUserPicCommand(int userId, String thumbnail,
			boolean privateOnly, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.thumbnail = thumbnail;
		this.privateOnly = privateOnly;
	}

	@Override
	public void runService() {
		UserRepository.updateUserPic(userId, thumbnail, privateOnly,
				this.listener);
	}
}
