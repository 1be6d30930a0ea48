/*
 * Runs a paged text search of the store for a user by forwarding the search term, page and page
 * size to StoreRepository.searchComics.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class SearchInStoreCommand extends ServiceCommand {
	
	int page;
	int pageSize;
	String searchTerm;
	int userId;

	public SearchInStoreCommand(int userId, int page, int pageSize, String searchTerm, ServiceResponseListener listener) {
		super(listener);
		this.page = page;
		this.pageSize = pageSize;
		this.searchTerm = searchTerm;
		this.userId = userId;
	}

	@Override
	public void runService() {
		// The constructor takes the term after page and pageSize, but the repository expects it
		// first, so the order is changed here.
		StoreRepository.searchComics(userId, searchTerm , page, pageSize, listener);
	}

}
