/*
 * Holds a device id and, on runService, passes it with the listener given to the constructor to
 * UserRepository.createAccountUsingDeviceId.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class CreateShellAccountCommand extends ServiceCommand {

	private String deviceId;

	public CreateShellAccountCommand(String deviceId,
			ServiceResponseListener listener) {
		super(listener);
		this.deviceId = deviceId;
	}

	@Override
	public void runService() {
		UserRepository.createAccountUsingDeviceId(deviceId, this.listener);
	}
}
