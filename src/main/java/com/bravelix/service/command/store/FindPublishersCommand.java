/*
 * Loads the publisher listing for a user by forwarding the id given at construction, with the
 * listener, to StoreRepository.findPublisher.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class FindPublishersCommand extends ServiceCommand {

	int userId;
	public FindPublishersCommand(int id, ServiceResponseListener listener) {
		super(listener);
		this.userId = id;
	}

	@Override
	public void runService() {
		StoreRepository.findPublisher(userId, listener);
	}

}
