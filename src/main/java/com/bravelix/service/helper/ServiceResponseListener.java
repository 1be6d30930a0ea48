/*
 * Base for makeServiceCall callbacks: subclasses implement the three outcomes, while the base
 * keeps the running request for abortRequest and a command that retryServiceCommand reruns.
 */
package com.bravelix.service.helper;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class ServiceResponseListener {
	
	private HttpRequestBase request;
	public boolean aborted = false;
	public ServiceCommand service;
	
	public abstract void onResult(Object object);
	public abstract void onFault();
	public abstract void onAborted();
	
	public void onInitHttpRequest(HttpRequestBase request) {
		this.request = request;
	}
	
	public void retryServiceCommand()
	{
		if(service != null)
		{
			service.execute();
		}
	}
	
	public void setRequest(HttpRequestBase request) {
		this.request = request;
	}

	public HttpRequestBase getRequest() {
		return this.request;
	}
	
	/**
	 * Sets aborted even when no request is stored yet.
	 */
	public void abortRequest()
	{
		if(this.request != null)
		{
			this.request.abort();
		}
		aborted = true;
	}
	
}
