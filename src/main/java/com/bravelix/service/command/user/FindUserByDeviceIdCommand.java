/*
 * Defers a lookup by device id: the constructor only keeps the id and listener, and runService
 * hands both to UserRepository.findUserByDeviceId when the command is run.
 */
package com.bravelix.service.command.user;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.UserRepository;

public class FindUserByDeviceIdCommand extends ServiceCommand {

	private String deviceId;

	public FindUserByDeviceIdCommand(String deviceId,
			ServiceResponseListener listener) {
		super(listener);
		this.deviceId = deviceId;
	}

	@Override
	public void runService() {
		UserRepository.findUserByDeviceId(deviceId, this.listener);
	}
}
