/*
 * Fetches a page of top comics, optionally only free ones, through
 * IssueVariationRepository.topComics instead of StoreRepository.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.IssueVariationRepository;

public class FindTopComicsCommand extends ServiceCommand {

	boolean free;
	int pageSize;
	int page;
	int userId;
	
	/**
	 * Unlike the other paged commands here, pageSize comes before page, and the repository call
	 * then moves userId to the end.
	 */
	public FindTopComicsCommand(int userId, boolean free,int pageSize, int page, ServiceResponseListener listener) {
		super(listener);
		this.free = free;
		this.pageSize = pageSize;
		this.page = page;
		this.userId = userId;
	}
	@Override
	public void runService() {
		IssueVariationRepository.topComics(free, pageSize, page, userId, listener);
	}

}
