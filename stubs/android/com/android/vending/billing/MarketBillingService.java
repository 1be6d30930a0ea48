/*
 * Answers in one process and, unlike the market's service, gives no PURCHASE_INTENT for a purchase
 * and broadcasts orders as Bundles instead of signed JSON.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the market's in-app billing service, which can't be had here. The app binds to it
 * as it would to the market's (action com.android.vending.billing.MarketBillingService.BIND,
 * declared in the manifest) and sends it requests as Bundles. It answers unpaid: billing is
 * supported; a purchase request ends without a purchase (the user cancelled); a restore finds the
 * orders bought through it, none unless a test made it report a purchase. The later answers are
 * broadcast to the asking package, as the market's are.
 */
public class MarketBillingService extends Service {

	/** Off: purchase requests end without a purchase. Only tests set it. */
	public static boolean reportPurchases = false;

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;

	private long lastRequestId = 0;
	private final ArrayList<Bundle> orders = new ArrayList<Bundle>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString("BILLING_REQUEST");
			String packageName = request.getString("PACKAGE_NAME");
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", RESULT_OK);
			if ("CHECK_BILLING_SUPPORTED".equals(method))
				return response;
			long requestId = ++lastRequestId;
			response.putLong("REQUEST_ID", requestId);
			if ("REQUEST_PURCHASE".equals(method)) {
				if (reportPurchases) {
					Bundle order = new Bundle();
					order.putString("orderId", UUID.randomUUID().toString());
					order.putString("productId", request.getString("ITEM_ID"));
					order.putInt("purchaseState", PURCHASED);
					order.putInt("quantity", 1);
					order.putLong("purchaseTime", System.currentTimeMillis());
					order.putString("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
					orders.add(order);
					sendOrders(packageName, order);
				}
				sendResponseCode(packageName, requestId, reportPurchases ? RESULT_OK : RESULT_USER_CANCELED);
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				if (!orders.isEmpty())
					sendOrders(packageName, orders.toArray(new Bundle[0]));
				sendResponseCode(packageName, requestId, RESULT_OK);
			} else {
				response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			}
			return response;
		}
	};

	private void sendOrders(String packageName, Bundle... sent) {
		sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
				.putParcelableArrayListExtra("orders", new ArrayList<Bundle>(Arrays.asList(sent))));
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}
}
