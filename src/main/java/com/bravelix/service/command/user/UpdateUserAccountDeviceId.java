package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

/**
 * Behaves exactly like UpdateUserAccountDeviceIdCommand: both call UserRepository.updateDeviceId
 * with the same arguments, so keep them in step.
 */
public class UpdateUserAccountDeviceId extends ServiceCommand {

	private int userId;
	private String deviceId;

	public UpdateUserAccountDeviceId(int userId, String deviceId,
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
