/*
 * Gives every request one way to run: subclasses put the blocking call in runService, and execute
 * makes a new worker thread for it on each call, so executing the same command twice runs it twice
 * on two threads.
 */
package com.bravelix.service.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of every service command. The listener is kept for runService() and is handed this command,
 * so that retryServiceCommand can run it again. execute() runs runService() off the calling thread,
 * because RestHelper blocks while the request runs. Called on a thread with a looper (the UI
 * thread), the work starts once the caller's current task is done, so the listener never runs
 * before the code that follows execute() there (callers mark their request as running after it).
 */
public abstract class ServiceCommand {

	protected ServiceResponseListener listener;

	public ServiceCommand(ServiceResponseListener listener) {
		this.listener = listener;
		if (listener != null) {
			// Links the listener back to its command. A null listener is accepted and is simply
			// not linked.
			listener.service = this;
		}
	}

	public abstract void runService();

	public void execute() {
		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				runService();
			}
		});
		Looper looper = Looper.myLooper();
		if (looper == null) {
			worker.start();
		} else {
			// Posting the start to the caller's looper defers it until the message now running on
			// that looper returns.
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					worker.start();
				}
			});
		}
	}
}
