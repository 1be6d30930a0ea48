/*
 * Looks up one issue variation for a user; the constructor takes userId first, but runService
 * passes ivId first to IssueVariationRepository.findById, which reports to the listener.
 */
package com.bravelix.service.command.comic;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.IssueVariationRepository;

public class FindComicByIdCommand extends ServiceCommand {
	
	int ivId;
	int userId;
	
	public FindComicByIdCommand(int userId, int ivId, ServiceResponseListener listener) {
		super(listener);
		this.ivId = ivId;
		this.userId = userId;
	}
	
	@Override
	public void runService() {
		IssueVariationRepository.findById(ivId, userId, listener);
	}

}
