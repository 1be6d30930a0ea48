/*
 * Retrieves one page of issues for a comic by passing the user, comic id, page and page size to
 * StoreRepository.findIssuesForComic.
 */
package com.bravelix.service.command.store;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.StoreRepository;

public class FindIssuesByComicCommand extends ServiceCommand {

	int comicId;
	int pageSize = 10;
	int page;
	int userId;
	
	public FindIssuesByComicCommand(int userId, int comicId, int page, int pageSize, ServiceResponseListener listener) {
		super(listener);
		this.comicId = comicId;
		this.page = page;
		this.pageSize = pageSize;
		this.userId = userId;
	}

	@Override
	public void runService() {
		// The constructor lists userId first, but the field order differs; the call restores the
		// repository's expected order explicitly.
		StoreRepository.findIssuesForComic(userId, comicId, page, pageSize, listener);
	}
}
