/*
 * Sends a read-complete event: the constructor keeps user, ivId, page number, panel number and
 * duration, and runService forwards them unchanged, in that order, with the listener to
 * ActivityRepository.readComplete. Duration is the last constructor argument though it is stored
 * second.
 */
package com.bravelix.service.command.activity;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.ActivityRepository;

public class ReadCompleteCommand extends ServiceCommand {

	private int userId;
	private int duration;
	private int ivId;
	private int pageNumber;
	private int panelNumber;

	public ReadCompleteCommand(int userId, int ivId, int pageNumber, int panelNumber, int duration, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.duration = duration;
		this.ivId = ivId;
		this.pageNumber = pageNumber;
		this.panelNumber = panelNumber;
	}
	
	@Override
	public void runService() {
		ActivityRepository.readComplete(userId, ivId, pageNumber, panelNumber, duration, listener);
	}

}
