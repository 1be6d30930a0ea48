/*
 * Sends a start-reading event: user, ivId, page number and panel number are captured at
 * construction and passed unchanged, with the listener, to ActivityRepository.startReading when
 * runService runs.
 */
package com.bravelix.service.command.activity;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.ActivityRepository;

public class StartReadingCommand extends ServiceCommand {

	private int userId;
	private int ivId;
	private int pageNumber;
	private int panelNumber;

	public StartReadingCommand(int userId, int ivId, int pageNumber, int panelNumber, ServiceResponseListener listener) {
		super(listener);
		this.userId = userId;
		this.ivId = ivId;
		this.pageNumber = pageNumber;
		this.panelNumber = panelNumber;
	}
	
	@Override
	public void runService() {
		ActivityRepository.startReading(userId, ivId, pageNumber, panelNumber, listener);
	}

}
