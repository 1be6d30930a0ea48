/*
 * Lists store titles for a user, either all at once or one page at a time, by choosing between two
 * StoreRepository.findAllTitles overloads.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class FindAllTitlesCommand extends ServiceCommand {

	int userId;
	int page;
	int pageSize;
	
	public FindAllTitlesCommand(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}
	
	public FindAllTitlesCommand(int userId, int page, int pageSize, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public void runService() {
		// A page of 0 selects the unpaged overload. The single-argument constructor leaves page at
		// its default 0, so it always takes that path, as does an explicit page of 0.
		if(page != 0) {
			StoreRepository.findAllTitles(userId, page, pageSize, listener);
		}else {
			StoreRepository.findAllTitles(userId, listener);
		}
	}

}
