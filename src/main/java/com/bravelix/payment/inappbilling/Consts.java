package com.bravelix.payment.inappbilling;

/**
 * The market's billing protocol: the action that binds its service, the keys of a request and of
 * its answer, the broadcasts that bring the later answers, and the codes they carry.
 */
public class Consts {

	/** The market sends these as ints, each value's position in the list. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		static ResponseCode valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
		}
	}

	/** The market sends these as ints, each value's position in the list. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		static PurchaseState valueOf(int index) {
			return index >= 0 && index < values().length ? values()[index] : CANCELED;
		}
	}

	static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	/** A request's final code: extras request_id (long) and response_code (int). */
	static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	static final String INAPP_REQUEST_ID = "request_id";
	static final String INAPP_RESPONSE_CODE = "response_code";

	/** Orders bought or restored: extra orders, a list of Bundles with the ORDER_* keys. */
	static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	static final String INAPP_ORDERS = "orders";
	static final String ORDER_ID = "orderId";
	static final String ORDER_PRODUCT_ID = "productId";
	static final String ORDER_PURCHASE_STATE = "purchaseState";
	static final String ORDER_QUANTITY = "quantity";
	static final String ORDER_PURCHASE_TIME = "purchaseTime";
	static final String ORDER_DEVELOPER_PAYLOAD = "developerPayload";
}
