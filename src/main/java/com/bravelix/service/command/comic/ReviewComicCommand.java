/*
 * Submits a review of an issue variation: four integer scores and a comment text are captured at
 * construction and sent with the user and listener to IssueVariationRepository.review when
 * runService runs.
 */
package com.bravelix.service.command.comic;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.IssueVariationRepository;

public class ReviewComicCommand extends ServiceCommand {

	int ivId;
	int overall;
	int story;
	int art;
	int cover;
	String comments;
	int userId;
	
	/**
	 * userId comes first here, but runService passes it after comments, just before the listener.
	 */
	public ReviewComicCommand(int userId, int ivId, int overall, int story, int art, int cover, String comments, ServiceResponseListener listener) {
		super(listener);
		this.ivId = ivId;
		this.overall = overall;
		this.story = story;
		this.art = art;
		this.cover = cover;
		this.comments = comments;
		this.userId = userId;
	}

	@Override
	public void runService() {
		IssueVariationRepository.review(this.ivId, this.overall, this.story, this.art, this.cover, this.comments, this.userId, listener);
	}

}
