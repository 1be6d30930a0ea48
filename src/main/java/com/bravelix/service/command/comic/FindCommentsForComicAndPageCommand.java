/*
 * Fetches in-panel data for one page of an issue: userId, issueId and pageNo are kept from the
 * constructor and passed in that order to InPanelRepository.findByIssueIdAndPageNo, which reports
 * to the listener.
 */
package com.bravelix.service.command.comic;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.InPanelRepository;

public class FindCommentsForComicAndPageCommand extends ServiceCommand {

	private int issueId;
	private int pageNo;
	private int userId;

	public FindCommentsForComicAndPageCommand(int userId, int issueId, int pageNo, ServiceResponseListener listener) {
		super(listener);
		this.issueId = issueId;
		this.pageNo = pageNo;
		this.userId = userId;
	}

	@Override
	public void runService() {
		InPanelRepository.findByIssueIdAndPageNo(userId, issueId, pageNo, listener);
	}

}
