package backend;

/**
 * Stand-in for the billing service that charges payment cards behind the backend. It takes no
 * money: a charge is unpaid unless a test has called approveCharges().
 */
public class CardProcessor {

	private boolean approving;

	/** For tests: from now on every charge is paid. */
	public void approveCharges() {
		approving = true;
	}

	/** Charges an amount to a card; true if it was paid. */
	boolean charge(String cardNumber, double amount) {
		return approving;
	}
}
