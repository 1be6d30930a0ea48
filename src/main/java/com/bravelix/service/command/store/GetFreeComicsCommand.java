/*
 * Fetches one page of free comics for a user by passing user id, page and page size with the
 * listener to StoreRepository.findFreeComics.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class GetFreeComicsCommand extends ServiceCommand {

	private int page;
	private int pageSize;
	private int userId;
	
	public GetFreeComicsCommand(int userId, int page, int pageSize, ServiceResponseListener listener) {
		super(listener);
		this.page = page;
		this.pageSize = pageSize;
		this.userId = userId;
	}

	@Override
	public void runService() {
		StoreRepository.findFreeComics(userId, page, pageSize, listener);
	}

}
