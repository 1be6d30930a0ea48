package com.bravelix.payment.inappbilling;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the market's answers, registered with ResponseHandler.register. Every callback runs
 * through the handler given here, after the call that brought the answer has returned.
 */
public abstract class PurchaseObserver {

	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/** quantity: how many of the item the order holds; developerPayload is null when the order has none. */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String orderId,
			final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, orderId, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final InAppBillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final InAppBillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
