/*
 * Requests the list of US states through PurchaseRepository.findUSStates; the only state the
 * command carries is the listener passed to its constructor.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class FindUSStatesCommand extends ServiceCommand {

	public FindUSStatesCommand(ServiceResponseListener listener) {
		super(listener);
	}
	@Override
	public void runService() {
		PurchaseRepository.findUSStates(listener);
	}

}
