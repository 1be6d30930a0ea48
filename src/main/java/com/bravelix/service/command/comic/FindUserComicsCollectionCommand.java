/*
 * Loads a user's comic collection either whole or one page at a time, choosing the repository call
 * from the paging values.
 */
package com.bravelix.service.command.comic;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.IssueVariationRepository;

public class FindUserComicsCollectionCommand extends ServiceCommand {

	public int inDBCollectionCount;
	private int page = 0;
	private int pagesize = 0;
	private int userId;

	public FindUserComicsCollectionCommand(int userId, int page, int pagesize, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.page = page;
		this.pagesize = pagesize;
	}

	public FindUserComicsCollectionCommand(int userId, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
	}
	
	@Override
	public void runService() {
		// Zero for both values means unpaged: the two-argument constructor leaves them at 0, and a
		// paged call with (0, 0) does the same, while a pair such as page 0 with pagesize 20 takes
		// the paged path.
		if (page == 0 && pagesize == 0)
			IssueVariationRepository.userCollection(userId, listener);
		else
			IssueVariationRepository.userCollectionWithPaging(userId, page, pagesize, listener);
	}

}
