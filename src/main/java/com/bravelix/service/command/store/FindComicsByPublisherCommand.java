/*
 * Retrieves one page of comics belonging to a publisher by forwarding the user, publisher id, page
 * and page size to StoreRepository.findComicForPublisher.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class FindComicsByPublisherCommand extends ServiceCommand {

	int userId;
	int publisherId;
	int pageSize = 10;
	int page;
	
	public FindComicsByPublisherCommand(int userId, int publisherId, int page, int pageSize, ServiceResponseListener listener) {
		super(listener);
		this.publisherId = publisherId;
		this.page = page;
		this.pageSize = pageSize;
		this.userId = userId;
	}

	@Override
	public void runService() {
		// The arguments keep the constructor's parameter order, with page before pageSize.
		StoreRepository.findComicForPublisher(userId, publisherId, page, pageSize, listener);
	}

}
