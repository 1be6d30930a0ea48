/*
 * Static entry points that start remote purchase commands and report their outcome by Android
 * broadcast instead of a return value. Each call builds a command with an anonymous
 * ServiceResponseListener, executes it and returns at once; onResult casts the result to the
 * expected model type and broadcasts a package-restricted response intent carrying it, while
 * onFault broadcasts a bare failure intent. Five static busy flags, shared by every caller, block
 * a new request of a kind while one is pending, and the country and US state lists are cached in
 * static fields after their first fetch.
 */
package com.bravelix.payment.classic;

import android.content.Context;
import android.content.Intent;

import com.bravelix.model.ResponseStatus;
import com.bravelix.model.purchase.Country;
import com.bravelix.model.purchase.PaymentCardDetails;
import com.bravelix.model.purchase.SaleInfo;
import com.bravelix.model.purchase.USState;
import com.bravelix.service.command.purchase.AcquireFreeComicsWithPromoCodeCommand;
import com.bravelix.service.command.purchase.FindCountriesCommand;
import com.bravelix.service.command.purchase.FindUSStatesCommand;
import com.bravelix.service.command.purchase.FindUserCardDetailsCommand;
import com.bravelix.service.command.purchase.FirstTimePaymentCommand;
import com.bravelix.service.command.purchase.GetSaleTotalAmountCommand;
import com.bravelix.service.command.purchase.RepeatPaymentCommand;
import com.bravelix.service.helper.ServiceResponseListener;

public class ClassicBillingManager {

	/**
	 * Busy flags, one per request kind: set right after execute() and cleared in onResult or
	 * onFault; while one is true its method returns false and sends nothing.
	 */
	private static boolean redeemProceeding = false;
	private static boolean getUsersStoredCardProceeding = false;
	private static boolean repeatPaymentProceeding = false;
	private static boolean firstTimePaymentProceeding = false;
	private static boolean acquireFreeComicsProceeding = false;

	/**
	 * Filled by the first successful fetch and null until then; a fault leaves it null, so the
	 * next call fetches again.
	 */
	private static Country[] countries;

	/**
	 * Returns the cached countries, or starts a fetch and returns null; a caller that gets null
	 * should wait for ACTION_COUNTRIES_RESPONSE and call again to read the filled cache.
	 */
	public static Country[] getCountryList(final Context context) {
		if (countries != null)
			return countries;

		FindCountriesCommand command = new FindCountriesCommand(new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {

				countries = (Country[]) result;
				// The cache is assigned before this broadcast so receivers that call
				// getCountryList get the array; the intent carries no data and sets no package.
				context.sendBroadcast(new Intent(Consts.ACTION_COUNTRIES_RESPONSE));
			}

			@Override
			public void onFault() {

			}

			@Override
			public void onAborted() {

			}
		});
		command.execute();

		return null;
	}

	/**
	 * Cached US states, filled and read the same way as countries.
	 */
	private static USState[] usstates;

	/**
	 * Same pattern as getCountryList: the cached array, or null while the fetch runs, with
	 * ACTION_USSTATES_RESPONSE sent once usstates is set.
	 */
	public static USState[] getStateList(final Context context) {
		if (usstates != null)
			return usstates;

		FindUSStatesCommand command = new FindUSStatesCommand(new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {
				usstates = (USState[]) result;
				context.sendBroadcast(new Intent(Consts.ACTION_USSTATES_RESPONSE));
			}

			@Override
			public void onFault() {

			}

			@Override
			public void onAborted() {

			}
		});
		command.execute();

		return null;
	}

	/**
	 * Requests a sale quote for the items and promo code; the SaleInfo arrives in
	 * ACTION_REDEEM_RESPONSE under EXTRA_SALE_INFO. Returns false and starts nothing while an
	 * earlier redeem is pending, otherwise true once the command is started.
	 */
	public static boolean redeemPromoCode(int userId, int[] ivIds, String promoCode, final Context context) {
		if (redeemProceeding)
			return false;

		GetSaleTotalAmountCommand command = new GetSaleTotalAmountCommand(userId, ivIds, promoCode, false, new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {
				// The flag is cleared before broadcasting, so a new redeem is accepted as soon as
				// a receiver sees this response.
				redeemProceeding = false;

				SaleInfo saleinfo = (SaleInfo) result;
				Intent redeem_response = new Intent(Consts.ACTION_REDEEM_RESPONSE);
				redeem_response.putExtra(Consts.EXTRA_SALE_INFO, saleinfo);
				// setPackage limits delivery to receivers in this app, so the quote goes to no
				// other app.
				redeem_response.setPackage(context.getPackageName());
				context.sendBroadcast(redeem_response);
			}

			@Override
			public void onFault() {
				redeemProceeding = false;

				// The failure intent carries no extras, so receivers learn only that the request
				// failed.
				context.sendBroadcast(new Intent(Consts.ACTION_REDEEM_FAILED));
			}

			@Override
			public void onAborted() {

			}
		});
		command.execute();
		redeemProceeding = true;

		return true;
	}

	/**
	 * Looks up the user's saved card; a PaymentCardDetails arrives in ACTION_STORED_CARD_RESPONSE
	 * under EXTRA_STORED_CARD, with the same busy-flag rule returning false while a lookup is
	 * pending.
	 */
	public static boolean getUsersStoredCard(int userId, final Context context) {
		if (getUsersStoredCardProceeding)
			return false;

		FindUserCardDetailsCommand command = new FindUserCardDetailsCommand(userId, new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {
				getUsersStoredCardProceeding = false;

				PaymentCardDetails storedCard = (PaymentCardDetails) result;
				Intent stored_card_response = new Intent(Consts.ACTION_STORED_CARD_RESPONSE);
				stored_card_response.putExtra(Consts.EXTRA_STORED_CARD, storedCard);
				stored_card_response.setPackage(context.getPackageName());
				context.sendBroadcast(stored_card_response);
			}

			@Override
			public void onFault() {
				getUsersStoredCardProceeding = false;

				context.sendBroadcast(new Intent(Consts.ACTION_STORED_CARD_FAILED));
			}

			@Override
			public void onAborted() {

			}
		});
		command.execute();
		getUsersStoredCardProceeding = true;

		return true;
	}

	/**
	 * Starts a RepeatPaymentCommand for the items and promo code; its ResponseStatus is broadcast
	 * in ACTION_REPEAT_PAYMENT_RESPONSE under EXTRA_RESPONSE_STATUS, or
	 * ACTION_REPEAT_PAYMENT_FAILED on fault.
	 */
	public static boolean repeatPayment(int userId, int[] ivIds, String promoCode, final Context context) {
		if (repeatPaymentProceeding)
			return false;

		RepeatPaymentCommand command = new RepeatPaymentCommand(userId, ivIds, promoCode, new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {
				repeatPaymentProceeding = false;

				ResponseStatus response = (ResponseStatus) result;
				Intent repeat_payment_response = new Intent(Consts.ACTION_REPEAT_PAYMENT_RESPONSE);
				repeat_payment_response.putExtra(Consts.EXTRA_RESPONSE_STATUS, response);
				repeat_payment_response.setPackage(context.getPackageName());
				context.sendBroadcast(repeat_payment_response);
			}

			@Override
			public void onFault() {
				repeatPaymentProceeding = false;

				context.sendBroadcast(new Intent(Consts.ACTION_REPEAT_PAYMENT_FAILED));
			}

			@Override
			public void onAborted() {

			}
		});
		command.execute();
		repeatPaymentProceeding = true;

		return true;
	}

	/**
	 * Passes every card and billing field unchanged to FirstTimePaymentCommand; the outcome
	 * returns as a ResponseStatus in ACTION_FIRST_TIME_PAYMENT_RESPONSE, or as a bare
	 * ACTION_FIRST_TIME_PAYMENT_FAILED.
	 */
	public static boolean firstTimePayment(int userId, int ivIds[], String nameOnCard, String cardType, String cardNumber, String cvv, int expiryMonth, int expiryYear,
			String streetAddress, String city, String state, String country, String zipCode, boolean rememberPayment, String promoCode, final Context context) {
		if (firstTimePaymentProceeding)
			return false;

		FirstTimePaymentCommand command = new FirstTimePaymentCommand(userId, ivIds, nameOnCard, cardType, cardNumber, cvv, expiryMonth, expiryYear, streetAddress, city, state, country,
				zipCode, rememberPayment, promoCode, new ServiceResponseListener() {

					@Override
					public void onResult(Object result) {
						firstTimePaymentProceeding = false;

						ResponseStatus response = (ResponseStatus) result;
						Intent first_time_payment_response = new Intent(Consts.ACTION_FIRST_TIME_PAYMENT_RESPONSE);
						first_time_payment_response.putExtra(Consts.EXTRA_RESPONSE_STATUS, response);
						first_time_payment_response.setPackage(context.getPackageName());
						context.sendBroadcast(first_time_payment_response);
					}

					@Override
					public void onFault() {
						firstTimePaymentProceeding = false;

						context.sendBroadcast(new Intent(Consts.ACTION_FIRST_TIME_PAYMENT_FAILED));
					}

					@Override
					public void onAborted() {

					}
				});
		command.execute();
		firstTimePaymentProceeding = true;

		return true;
	}

	/**
	 * Claims the listed items with a promo code; its ResponseStatus uses the same
	 * EXTRA_RESPONSE_STATUS key as the payment responses, so receivers tell these apart only by
	 * action.
	 */
	public static boolean acquireFreeComicsWithPromoCode(int userId, int[] ivIds, String promocode, final Context context) {
		if (acquireFreeComicsProceeding)
			return false;

		AcquireFreeComicsWithPromoCodeCommand command = new AcquireFreeComicsWithPromoCodeCommand(userId, ivIds, promocode, new ServiceResponseListener() {

			@Override
			public void onResult(Object result) {
				acquireFreeComicsProceeding = false;

				ResponseStatus response = (ResponseStatus) result;
				Intent acquire_free_comics_response = new Intent(Consts.ACTION_ACQUIRE_FREE_COMICS_RESPONSE);
				acquire_free_comics_response.putExtra(Consts.EXTRA_RESPONSE_STATUS, response);
				acquire_free_comics_response.setPackage(context.getPackageName());
				context.sendBroadcast(acquire_free_comics_response);
			}

			@Override
			public void onFault() {
				acquireFreeComicsProceeding = false;

				context.sendBroadcast(new Intent(Consts.ACTION_ACQUIRE_FREE_COMICS_FAILED));
			}

			@Override
			public void onAborted() {

			}
		});
		command.execute();
		acquireFreeComicsProceeding = true;

		return true;
	}

}
