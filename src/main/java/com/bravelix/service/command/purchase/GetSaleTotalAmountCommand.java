/*
 * Asks the repository for the total price of a prospective sale: item ids, an optional promo code
 * and whether the user's credit should be applied go to PurchaseRepository.getSaleTotalAmount. The
 * constructors accept IssueVariation objects, which are reduced to ids, or an id array kept as
 * passed.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class GetSaleTotalAmountCommand extends ServiceCommand {

	private int[] issueVariationIds;
	private boolean useCredit;
	private String promoCode;
	private int userId;
	
	public GetSaleTotalAmountCommand(int userId,IssueVariation[] issueVariations, String promoCode,boolean useCredit,ServiceResponseListener listener) {
		super(listener);
		// One id per variation in order; an empty input gives an empty id array rather than an
		// error.
		this.issueVariationIds = new int[issueVariations.length];
		for (int i = 0; i < issueVariations.length;i++) {
			issueVariationIds[i] = issueVariations[i].id;
		}
		this.useCredit = useCredit;
		this.promoCode = promoCode;
		this.userId = userId;
	}
	
	public GetSaleTotalAmountCommand(int userId,int[] issueVariationIds, String promoCode,boolean useCredit, ServiceResponseListener listener) {
		super(listener);
		this.issueVariationIds = issueVariationIds;
		this.useCredit = useCredit;
		this.promoCode = promoCode;
		this.userId = userId;
	}

	@Override
	public void runService() {
		// The constructors take promoCode before useCredit, but the repository call takes
		// useCredit first, so the order is swapped here.
		PurchaseRepository.getSaleTotalAmount(userId, issueVariationIds, useCredit, promoCode, listener);
	}

}
