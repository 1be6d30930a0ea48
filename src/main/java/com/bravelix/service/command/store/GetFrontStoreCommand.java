/*
 * Loads the store front page for a user via StoreRepository.findFrontStore, always passing the
 * fixed value 10 as its second argument.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class GetFrontStoreCommand extends ServiceCommand {
	private int userId;
	public GetFrontStoreCommand(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}

	@Override
	public void runService() {
		StoreRepository.findFrontStore(userId, 10, listener);
	}

}
