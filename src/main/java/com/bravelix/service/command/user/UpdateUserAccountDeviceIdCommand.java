package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

/**
 * Calls UserRepository.updateDeviceId with the user id and device id it was built with.
 */
public class UpdateUserAccountDeviceIdCommand extends ServiceCommand {

	private int userId;
	private String deviceId;

	public UpdateUserAccountDeviceIdCommand(int userId, String deviceId,
			ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.deviceId = deviceId;
	}

	@Override
	public void runService() {
		UserRepository.updateDeviceId(userId, deviceId, this.listener);
	}
}
