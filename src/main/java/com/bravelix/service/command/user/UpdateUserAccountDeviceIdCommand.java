package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

/**
 * Behaves exactly like UpdateUserAccountDeviceId: both call UserRepository.updateDeviceId with the
 * same arguments, so keep them in step.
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
