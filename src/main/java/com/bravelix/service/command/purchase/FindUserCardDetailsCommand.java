/*
 * Fetches saved payment details for one user: the id given at construction is passed with the
 * inherited listener to PurchaseRepository.getPaymentDetails when runService runs.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class FindUserCardDetailsCommand extends ServiceCommand {

	int userId;

	public FindUserCardDetailsCommand(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}

	@Override
	public void runService() {
		PurchaseRepository.getPaymentDetails(userId, listener);
	}

}
