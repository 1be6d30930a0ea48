package com.bravelix.service.helper;

/**
 * Base of every service command. The listener is kept for runService() and is handed this command,
 * so that retryServiceCommand can run it again. execute() runs runService() off the calling thread,
 * because RestHelper blocks while the request runs.
 */
public abstract class ServiceCommand {

	protected ServiceResponseListener listener;

	public ServiceCommand(ServiceResponseListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.service = this;
		}
	}

	public abstract void runService();

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runService();
			}
		}).start();
	}
}
