/*
 * Fetches in-panel data for a whole issue by passing userId and issueId, in that order, to
 * InPanelRepository.findByIssueId, with the result going to the listener.
 */
package com.bravelix.service.command.comic;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.InPanelRepository;

public class FindCommentsForComicCommand extends ServiceCommand {

	private int issueId;
	private int userId;

	public FindCommentsForComicCommand(int userId, int issueId, ServiceResponseListener listener) {
		super(listener);
		this.issueId = issueId;
		this.userId = userId;
	}

	@Override
	public void runService() {
		InPanelRepository.findByIssueId(userId, issueId, listener);
	}

}
