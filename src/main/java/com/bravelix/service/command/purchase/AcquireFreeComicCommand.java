/*
 * Grants free comics by holding a user id, issue variation ids and a promo code, then passing them
 * with the inherited listener to PurchaseRepository.acquireFreeComic in runService. The two
 * constructors differ only in input form: raw ids are kept as given, while IssueVariation objects
 * are reduced to their id values.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class AcquireFreeComicCommand extends ServiceCommand {

	private int[] issueVariationIds;
	private String promoCode;
	private int userId;
	
	
	public AcquireFreeComicCommand(int userId, int[] issueVariationIds, String promoCode, ServiceResponseListener listener) {
		super(listener);
		// The caller's array is stored by reference, so any change the caller makes to it before
		// runService is seen by the request.
		this.issueVariationIds = issueVariationIds;
		this.promoCode = promoCode;
		this.userId = userId;
	}

	public AcquireFreeComicCommand(int userId, IssueVariation[] issueVariations, String promoCode, ServiceResponseListener listener) {
		super(listener);
		// Ids are copied in array order, so variations with ids 7 and 9 give {7, 9}. An empty
		// array gives an empty id list, and a null array throws NullPointerException on the length
		// read.
		issueVariationIds = new int[issueVariations.length];
		
		for (int i = 0; i < issueVariations.length;i++ ) {
			issueVariationIds[i]= issueVariations[i].id;
		}
		
		this.promoCode = promoCode;
		this.userId = userId;
	}
	
	@Override
	public void runService() {
		PurchaseRepository.acquireFreeComic(userId, issueVariationIds, promoCode, listener);
	}

}
