/*
 * Pays for issue variations again using payment details the repository already has: runService
 * sends the user id, item ids and promo code to PurchaseRepository.repeatPayment. Items may be
 * given as IssueVariation objects or as raw ids.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class RepeatPaymentCommand extends ServiceCommand {

	private int[] issueVariationIds;
	private String promocode;
	private int userId;
	
	public RepeatPaymentCommand(int userId,IssueVariation[] issueVariations,String promocode, ServiceResponseListener listener) {
		super(listener);
		// A fresh array is filled with each variation's id, so later changes to the caller's
		// objects do not alter the ids sent.
		this.issueVariationIds = new int[issueVariations.length];
		
		for (int i = 0; i < issueVariations.length; i++){
			issueVariationIds[i] = issueVariations[i].id;
		}
		this.promocode = promocode;
		this.userId = userId;
	}

	public RepeatPaymentCommand(int userId,int[] issueVariationIds, String promecode, ServiceResponseListener listener) {
		super(listener);
		this.issueVariationIds = issueVariationIds;
		// The parameter spelled promecode fills the promocode field, and the array reference is
		// kept without copying.
		this.promocode = promecode;
		this.userId = userId;
	}
	
	@Override
	public void runService() {
		PurchaseRepository.repeatPayment(userId, issueVariationIds, promocode, listener);
	}

}
