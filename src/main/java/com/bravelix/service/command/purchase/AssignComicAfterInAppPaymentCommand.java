/*
 * Records a comic purchase completed through an in-app payment. The constructor captures the user,
 * the issue variation id, the cost and the store transaction details, and runService forwards them
 * to PurchaseRepository.assignComicAfterInAppPurchase.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.purchase.TransactionType;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class AssignComicAfterInAppPaymentCommand extends ServiceCommand {

	int userId;
	String ivId;
	float cost;
	String transactionId;
	TransactionType transactionType;
	
	
	public AssignComicAfterInAppPaymentCommand(int userId, int ivId, float cost,
			String transactionId, TransactionType transactionType,
			ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		// The int id is stored as its decimal text, for example 42 becomes "42", because it
		// travels to the repository as a String.
		this.ivId = ivId+"";
		this.cost = cost;
		this.transactionId = transactionId;
		this.transactionType = transactionType;
	}

	@Override
	public void runService() {
		PurchaseRepository.assignComicAfterInAppPurchase(userId, ivId, cost, transactionId, transactionType, listener);
	}

}
