/*
 * Sends the static ClassicBillingManager requests to the test backend and reads each answer from
 * the broadcast that the cart and payment screens listen for. Before every test, listen()
 * registers one receiver for all response actions. Each broadcast is queued in heard, and next()
 * takes out the oldest one with a given action, so repeated requests of one kind are checked
 * against their answers in order. Tests also read and change the backend's fixture user and its
 * card processor directly.
 */
package com.bravelix.payment.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravelix.BackendTestCase;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.purchase.Country;
import com.bravelix.model.purchase.PaymentCardDetails;
import com.bravelix.model.purchase.SaleInfo;
import com.bravelix.model.purchase.USState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import backend.Data;

/** The billing manager's requests, answered through its broadcasts as the cart and payment screens hear them. */
public class ClassicBillingManagerTest extends BackendTestCase {

	/**
	 * Filled by the receiver and emptied by next(), so each broadcast is consumed only once.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private Data.User reader;

	/**
	 * Runs before each test, so the receiver is in place before any request can be answered.
	 */
	@Before
	public void listen() {
		reader = backend.data.userByEmail("reader@example.com");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {Consts.ACTION_REDEEM_RESPONSE, Consts.ACTION_ACQUIRE_FREE_COMICS_RESPONSE,
				Consts.ACTION_STORED_CARD_RESPONSE, Consts.ACTION_REPEAT_PAYMENT_RESPONSE,
				Consts.ACTION_FIRST_TIME_PAYMENT_RESPONSE, Consts.ACTION_COUNTRIES_RESPONSE, Consts.ACTION_USSTATES_RESPONSE}) {
			filter.addAction(action);
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** Waits for the next broadcast of that action. */
	private Intent next(String action) throws Exception {
		// Waits until at least one matching broadcast is queued, then removes the earliest one so
		// the next call sees the following answer.
		waitFor(() -> heard.stream().anyMatch(i -> i.getAction().equals(action)));
		Intent intent = heard.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
		heard.remove(intent);
		return intent;
	}

	private ResponseStatus status(String action) throws Exception {
		// For responses that carry only a ResponseStatus under EXTRA_RESPONSE_STATUS.
		return (ResponseStatus) next(action).getSerializableExtra(Consts.EXTRA_RESPONSE_STATUS);
	}

	@Test
	public void redeemAPromoCodeForABasket() throws Exception {
		assertTrue(ClassicBillingManager.redeemPromoCode(reader.id, new int[] {10003, 11001, 20001}, "watchfree", context));
		SaleInfo sale = (SaleInfo) next(Consts.ACTION_REDEEM_RESPONSE).getSerializableExtra(Consts.EXTRA_SALE_INFO);
		// A null status message means the code was accepted. Worked through: 10003 costs 1.99 and
		// the code makes it free (cost 0), 11001 costs 2.99, and 20001 is already owned, so it is
		// listed in alreadyPurchased and not charged. That leaves a total of 2.99 and a discount
		// of 1.99.
		assertNull(sale.status.message);
		assertEquals(1.99f, sale.promoDiscount, 0.001f);
		assertEquals(2.99f, sale.totalCost, 0.001f);
		assertEquals(1, sale.promoIvs.length);
		assertEquals(10003, sale.promoIvs[0].ivId);
		assertEquals(0f, sale.promoIvs[0].cost, 0f);
		assertArrayEquals(new int[] {20001}, sale.alreadyPurchased);

		ClassicBillingManager.redeemPromoCode(reader.id, new int[] {10003, 11001}, "NOSUCHCODE", context);
		sale = (SaleInfo) next(Consts.ACTION_REDEEM_RESPONSE).getSerializableExtra(Consts.EXTRA_SALE_INFO);
		// An unknown code sets the message and discounts nothing: 1.99 + 2.99 = 4.98.
		assertEquals("Invalid promo code", sale.status.message);
		assertEquals(4.98f, sale.totalCost, 0.001f);
	}

	@Test
	public void acquireComicsFreeWithAPromoCode() throws Exception {
		// The code is given in upper case here and in lower case in the redeem test, and both are
		// accepted.
		ClassicBillingManager.acquireFreeComicsWithPromoCode(reader.id, new int[] {10003}, "WATCHFREE", context);
		assertTrue(status(Consts.ACTION_ACQUIRE_FREE_COMICS_RESPONSE).isSuccess);
		assertTrue(reader.owned.contains(10003));

		// the code does not cover this title, so the comic is not free
		ClassicBillingManager.acquireFreeComicsWithPromoCode(reader.id, new int[] {11001}, "WATCHFREE", context);
		assertFalse(status(Consts.ACTION_ACQUIRE_FREE_COMICS_RESPONSE).isSuccess);
		// A refused free acquisition leaves the user's owned set unchanged.
		assertFalse(reader.owned.contains(11001));
	}

	@Test
	public void payWithANewCardThenWithTheStoredCard() throws Exception {
		// A null list means the countries have not loaded yet; the countries response broadcast
		// signals that they have, and after it the second call returns the array.
		if (ClassicBillingManager.getCountryList(context) == null) {
			next(Consts.ACTION_COUNTRIES_RESPONSE);
		}
		Country[] countries = ClassicBillingManager.getCountryList(context);
		assertTrue(List.of(countries).stream().anyMatch(c -> c.iso.equals("US")));
		if (ClassicBillingManager.getStateList(context) == null) {
			next(Consts.ACTION_USSTATES_RESPONSE);
		}
		// The state's key, not its display value, is what the payment request takes.
		USState state = ClassicBillingManager.getStateList(context)[1];
		assertEquals("California", state.value);

		ClassicBillingManager.getUsersStoredCard(reader.id, context);
		// Before any payment the user has no stored card, so the extra is null, and a repeat
		// payment has nothing to charge and fails.
		assertNull(next(Consts.ACTION_STORED_CARD_RESPONSE).getSerializableExtra(Consts.EXTRA_STORED_CARD));
		ClassicBillingManager.repeatPayment(reader.id, new int[] {11002}, "", context);
		assertFalse(status(Consts.ACTION_REPEAT_PAYMENT_RESPONSE).isSuccess);

		int[] basket = {11001, 30001};
		ClassicBillingManager.firstTimePayment(reader.id, basket, "Ann Reader", "visa", "4111111111111111", "123", 12, 2030,
				"1 Main St", "Los Angeles", state.key, "US", "90001", true, "HALFPRICE", context);
		// Until the card processor approves charges, the first-time payment fails and grants
		// nothing.
		assertFalse(status(Consts.ACTION_FIRST_TIME_PAYMENT_RESPONSE).isSuccess);
		assertFalse(reader.owned.contains(11001));

		backend.cardProcessor.approveCharges();
		ClassicBillingManager.firstTimePayment(reader.id, basket, "Ann Reader", "visa", "4111111111111111", "123", 12, 2030,
				"1 Main St", "Los Angeles", state.key, "US", "90001", true, "HALFPRICE", context);
		assertTrue(status(Consts.ACTION_FIRST_TIME_PAYMENT_RESPONSE).isSuccess);
		// After approval the same request succeeds, and both comics in the basket become owned.
		assertTrue(reader.owned.containsAll(List.of(11001, 30001)));

		ClassicBillingManager.getUsersStoredCard(reader.id, context);
		PaymentCardDetails card = (PaymentCardDetails) next(Consts.ACTION_STORED_CARD_RESPONSE)
				.getSerializableExtra(Consts.EXTRA_STORED_CARD);
		// After the approved payment a stored card exists: all but the last four digits are
		// masked, and the country sent as an ISO code comes back as its name.
		assertEquals("************1111", card.cardNumber);
		assertEquals("United States", card.country);
		ClassicBillingManager.repeatPayment(reader.id, new int[] {11002}, "", context);
		// With an empty promo code, the repeat payment charges the stored card and grants the
		// comic.
		assertTrue(status(Consts.ACTION_REPEAT_PAYMENT_RESPONSE).isSuccess);
		assertTrue(reader.owned.contains(11002));
	}
}
