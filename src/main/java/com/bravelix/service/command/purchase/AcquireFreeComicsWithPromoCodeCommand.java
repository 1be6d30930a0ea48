/*
 * Claims issue variations with a promo code. It keeps the user id, the ids and the code, and in
 * runService forwards them with the inherited listener to
 * PurchaseRepository.acquireIvsWithPromoCode. Callers may pass either raw ids or IssueVariation
 * objects; the second constructor turns the objects into an id array before anything is sent.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class AcquireFreeComicsWithPromoCodeCommand extends ServiceCommand {

	private int[] issueVariationIds;
	private String promoCode;
	private int userId;
	
	public AcquireFreeComicsWithPromoCodeCommand(int userId, int[] issueVariationIds, String promoCode,ServiceResponseListener listener) {
		super(listener);
		// Stored as the same array reference the caller passed, so the caller must not reuse or
		// mutate it before runService runs.
		this.issueVariationIds = issueVariationIds;
		this.promoCode = promoCode;
		this.userId = userId;
	}
	
	public AcquireFreeComicsWithPromoCodeCommand(int userId, IssueVariation[] freeIssueVariations, String promoCode, ServiceResponseListener listener) {
		super(listener);
		// Builds a new array of equal length, one id per variation in order. A null element in
		// freeIssueVariations throws NullPointerException when its id is read.
		issueVariationIds = new int[freeIssueVariations.length];
		for (int i = 0; i < freeIssueVariations.length;i++) {
			issueVariationIds[i] = freeIssueVariations[i].id;
		}
		this.promoCode = promoCode;
		this.userId = userId;
	}

	@Override
	public void runService() {
		PurchaseRepository.acquireIvsWithPromoCode(userId, issueVariationIds, promoCode, listener);
	}

}
