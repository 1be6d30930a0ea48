package com.bravelix.payment.inappbilling;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the market's billing service. The first request binds to it; requests made before it
 * is connected wait and go out in order once it is. The market answers each request at once, and
 * later (by broadcast) with the request's final code and with the orders bought or restored; all
 * answers go to the observer registered with ResponseHandler. A request returns false when no
 * service answers the market's action or it can't be bound.
 */
public class InAppBillingService {

	private Context context;
	private IMarketBillingService market;
	private boolean bound = false;

	private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/** Requests the market accepted, by the id it gave them, until their final code comes. */
	private final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	/** itemId: the market's product id; developerPayload comes back with the order. */
	public boolean requestPurchase(String itemId, String developerPayload) {
		return new RequestPurchase(itemId, developerPayload).run();
	}

	public void restoreTransactions() {
		new RestoreTransactions().run();
	}

	public void unbind() {
		if (bound) {
			context.unbindService(connection);
			context.unregisterReceiver(receiver);
			bound = false;
			market = null;
		}
	}

	private abstract class BillingRequest {

		private final String method;

		BillingRequest(String method) {
			this.method = method;
		}

		boolean run() {
			if (market != null) {
				send();
				return true;
			}
			if (!bound) {
				Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
				ResolveInfo found = context.getPackageManager().resolveService(bind, 0);
				if (found == null)
					return false;
				bind.setClassName(found.serviceInfo.packageName, found.serviceInfo.name);
				bound = context.bindService(bind, connection, Context.BIND_AUTO_CREATE);
				if (!bound)
					return false;
				IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
				filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
				context.registerReceiver(receiver, filter);
			}
			pendingRequests.add(this);
			return true;
		}

		void send() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
			addParams(request);
			Consts.ResponseCode responseCode;
			long requestId = -1;
			try {
				Bundle response = market.sendBillingRequest(request);
				responseCode = Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
				requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
			} catch (RemoteException e) {
				responseCode = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			}
			responded(responseCode, requestId);
		}

		void addParams(Bundle request) {
		}

		/** The market's first answer: accepted requests wait for their final code. */
		void responded(Consts.ResponseCode responseCode, long requestId) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				sentRequests.put(requestId, this);
			} else {
				responseCodeReceived(responseCode);
			}
		}

		abstract void responseCodeReceived(Consts.ResponseCode responseCode);
	}

	private class CheckBillingSupported extends BillingRequest {

		CheckBillingSupported() {
			super(Consts.CHECK_BILLING_SUPPORTED);
		}

		@Override
		void responded(Consts.ResponseCode responseCode, long requestId) {
			responseCodeReceived(responseCode);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {

		private final String itemId;
		private final String developerPayload;

		RequestPurchase(String itemId, String developerPayload) {
			super(Consts.REQUEST_PURCHASE);
			this.itemId = itemId;
			this.developerPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, itemId);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {

		RestoreTransactions() {
			super(Consts.RESTORE_TRANSACTIONS);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			market = IMarketBillingService.Stub.asInterface(service);
			while (market != null && !pendingRequests.isEmpty()) {
				pendingRequests.removeFirst().send();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			market = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
				BillingRequest request = sentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
				if (request != null) {
					request.responseCodeReceived(Consts.ResponseCode.valueOf(
							intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
				}
			} else {
				ArrayList<Bundle> orders = intent.getParcelableArrayListExtra(Consts.INAPP_ORDERS);
				for (Bundle order : orders) {
					ResponseHandler.purchaseResponse(
							Consts.PurchaseState.valueOf(order.getInt(Consts.ORDER_PURCHASE_STATE)),
							order.getString(Consts.ORDER_ID), order.getString(Consts.ORDER_PRODUCT_ID),
							order.getInt(Consts.ORDER_QUANTITY), order.getLong(Consts.ORDER_PURCHASE_TIME),
							order.getString(Consts.ORDER_DEVELOPER_PAYLOAD));
				}
			}
		}
	};
}
