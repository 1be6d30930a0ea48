/*
 * Packages a bundle acquisition request (user, the ivIds string, cost, transaction id and
 * transaction type) and hands it unchanged to PurchaseRepository.acquireBundle, together with the
 * listener field inherited from ServiceCommand, when runService is called.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.purchase.TransactionType;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class AcquireBundleCommand extends ServiceCommand {

	int userId;
	/**
	 * ivIds stays a single String exactly as the caller built it; nothing here splits or checks it
	 * before it reaches the repository.
	 */
	String ivIds;
	float cost;
	int transactionId;
	TransactionType transactionType;
	
	public AcquireBundleCommand(int userId, String ivIds,float cost,int transactionId,TransactionType transactionType,ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.ivIds = ivIds;
		this.cost = cost;
		this.transactionId = transactionId;
		this.transactionType = transactionType;
	}

	@Override
	public void runService() {
		PurchaseRepository.acquireBundle(userId, ivIds, cost, transactionId, transactionType, listener);
	}

}
