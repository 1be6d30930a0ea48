package com.bravelix.payment.inappbilling;

/**
 * Hands the market's answers to the registered observer; answers that come while none is
 * registered are dropped.
 */
public class ResponseHandler {

	private static PurchaseObserver observer;

	public static void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	static void checkBillingSupportedResponse(boolean supported) {
		if (observer != null)
			observer.postBillingSupported(supported);
	}

	static void purchaseResponse(Consts.PurchaseState purchaseState, String orderId, String itemId,
			int quantity, long purchaseTime, String developerPayload) {
		if (observer != null)
			observer.postPurchaseStateChange(purchaseState, orderId, itemId, quantity, purchaseTime, developerPayload);
	}

	static void responseCodeReceived(InAppBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (observer != null)
			observer.postRequestPurchaseResponse(request, responseCode);
	}

	static void responseCodeReceived(InAppBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (observer != null)
			observer.postRestoreTransactionsResponse(request, responseCode);
	}
}
