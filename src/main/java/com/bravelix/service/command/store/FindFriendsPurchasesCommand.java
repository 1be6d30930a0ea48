/*
 * Loads purchases made by a user's friends: the id given at construction goes with the listener to
 * StoreRepository.findFriendsPurchases.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class FindFriendsPurchasesCommand extends ServiceCommand {

	int userId;
	
	public FindFriendsPurchasesCommand(int id, ServiceResponseListener listener) {
		super(listener);
		this.userId = id;
	}

	@Override
	public void runService() {
		StoreRepository.findFriendsPurchases(userId, listener);
	}

}
