/*
 * Requests the country list through PurchaseRepository.findCountries; the command carries no data
 * other than the listener that receives the result.
 */
package com.bravelix.service.command.purchase;

import com.bravelix.service.helper.ServiceCommand;
import com.bravelix.service.helper.ServiceResponseListener;
import com.bravelix.service.repository.PurchaseRepository;

public class FindCountriesCommand extends ServiceCommand {

	public FindCountriesCommand(ServiceResponseListener listener) {
		super(listener);
	}

	@Override
	public void runService() {
		PurchaseRepository.findCountries(listener);
	}

}
