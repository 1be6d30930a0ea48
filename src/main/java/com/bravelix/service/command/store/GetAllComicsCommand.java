/*
 * Fetches one page of the full comic catalogue for a user by forwarding user id, page and page
 * size to StoreRepository.findAllComics.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class GetAllComicsCommand extends ServiceCommand {

	private int page;
	private int pageSize;
	private int userId;
	
	public GetAllComicsCommand(int userId, int page, int pageSize, ServiceResponseListener listener) {
		super(listener);
		this.page = page;
		this.pageSize = pageSize;
		this.userId = userId;
	}

	@Override
	public void runService() {
		StoreRepository.findAllComics(userId, page, pageSize, listener);
	}
}
