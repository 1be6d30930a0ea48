/*
 * Intent action names and extra keys shared by ClassicBillingManager and the receivers of its
 * broadcasts.
 */
package com.bravelix.payment.classic;

public class Consts {

	/**
	 * Each request kind has a RESPONSE action, sent with its result extra and limited to this
	 * app's package, and a FAILED action sent with no extras and no package set.
	 */
	public static final String ACTION_REDEEM_RESPONSE = "com.bravelix.payment.classic.REDEEM_RESPONSE";
	public static final String ACTION_REDEEM_FAILED = "com.bravelix.payment.classic.REDEEM_FAILED";
	public static final String ACTION_STORED_CARD_RESPONSE = "com.bravelix.payment.classic.STORED_CARD_RESPONSE";
	public static final String ACTION_STORED_CARD_FAILED = "com.bravelix.payment.classic.STORED_CARD_FAILED";

	public static final String ACTION_REPEAT_PAYMENT_RESPONSE = "com.bravelix.payment.classic.REPEAT_PAYMENT_RESPONSE";
	public static final String ACTION_REPEAT_PAYMENT_FAILED = "com.bravelix.payment.classic.REPEAT_PAYMENT_FAILED";
	public static final String ACTION_FIRST_TIME_PAYMENT_RESPONSE = "com.bravelix.payment.classic.FIRST_TIME_PAYMENT_RESPONSE";
	public static final String ACTION_FIRST_TIME_PAYMENT_FAILED = "com.bravelix.payment.classic.FIRST_TIME_PAYMENT_FAILED";

	public static final String ACTION_ACQUIRE_FREE_COMICS_RESPONSE = "com.bravelix.payment.classic.ACQUIRE_FREE_COMICS_RESPONSE";
	public static final String ACTION_ACQUIRE_FREE_COMICS_FAILED = "com.bravelix.payment.classic.ACQUIRE_FREE_COMICS_FAILED";
	/**
	 * Countries and US states have response actions only; these intents carry no data, so
	 * receivers read the cached lists through ClassicBillingManager.
	 */
	public static final String ACTION_COUNTRIES_RESPONSE = "com.bravelix.payment.classic.COUNTRIES_RESPONSE";
	public static final String ACTION_USSTATES_RESPONSE = "com.bravelix.payment.classic.USSTATES_RESPONSE";

    /**
     * response_status holds a ResponseStatus and is shared by the repeat payment, first-time
     * payment and free comics responses.
     */
    public static final String EXTRA_RESPONSE_STATUS = "response_status";
    public static final String EXTRA_SALE_INFO = "sale_info";
    public static final String EXTRA_STORED_CARD = "stored_card";

}
