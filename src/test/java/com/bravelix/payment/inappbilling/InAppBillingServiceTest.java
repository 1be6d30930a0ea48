/*
 * Checks the in-app billing flow under Robolectric. A MarketBillingService runs in-process, and
 * its binder is returned to any bind for its component. The observer registered with
 * ResponseHandler turns each callback into a string in answers, so a test compares the whole
 * ordered list. Replies arrive through the main looper, so idle() must run before asserting. The
 * static MarketBillingService.reportPurchases switch decides whether purchases are reported, and
 * @After resets it so it cannot leak into other tests.
 */
package com.bravelix.payment.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The billing flow as BravelixHome joins it: an observer registered, the service bound by its action. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingServiceTest {

	/**
	 * The action that InAppBillingService binds the market service by; a test can map it to a
	 * binder or declare it unbindable.
	 */
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";

	private final List<String> answers = new ArrayList<String>();
	private Application app;
	private InAppBillingService billingService;

	@Before
	public void registerObserver() {
		app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		billingService = new InAppBillingService();
		billingService.setContext(activity);
		// The observer is given the activity and a Handler on the main looper, so its callbacks
		// run when that looper is idled.
		ResponseHandler.register(new PurchaseObserver(activity, new Handler()) {
			@Override
			public void onBillingSupported(boolean supported) {
				answers.add("supported " + supported);
			}

			@Override
			public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId,
					String itemId, int quantity, long purchaseTime, String developerPayload) {
				// Every purchase-state change must carry an order id.
				assertNotNull(orderId);
				answers.add(purchaseState + " " + itemId + " x" + quantity + " for " + developerPayload);
			}

			@Override
			public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
					Consts.ResponseCode responseCode) {
				answers.add("purchase " + responseCode);
			}

			@Override
			public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
					Consts.ResponseCode responseCode) {
				answers.add("restore " + responseCode);
			}
		});
	}

	@After
	public void unpaid() {
		MarketBillingService.reportPurchases = false;
	}

	private void marketInstalled() {
		// Creates the service, asks it for the binder that a BIND intent gets, and has the shadow
		// application hand that binder to bindService calls for this component.
		Service market = Robolectric.setupService(MarketBillingService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MarketBillingService.class), market.onBind(new Intent(BIND)));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMarketAnswersUnpaid() {
		marketInstalled();
		// A true return only means the request was handed on; the answers come after idle().
		assertTrue(billingService.checkBillingSupported());
		assertTrue(billingService.requestPurchase("30001", "7"));
		billingService.restoreTransactions();
		idle();
		// Without reportPurchases, the purchase is answered as cancelled by the user and the
		// restore as OK, with no purchase-state change.
		assertEquals(List.of("supported true", "purchase RESULT_USER_CANCELED", "restore RESULT_OK"), answers);
	}

	@Test
	public void aPurchaseTheTestAllowsIsReportedAndRestored() {
		marketInstalled();
		MarketBillingService.reportPurchases = true;
		assertTrue(billingService.requestPurchase("30001", "7"));
		idle();
		billingService.restoreTransactions();
		idle();
		// The purchase is reported twice, once for the request and once for the restore, each time
		// before its response code. The "7" passed to requestPurchase comes back as the developer
		// payload, with a quantity of 1.
		assertEquals(List.of("PURCHASED 30001 x1 for 7", "purchase RESULT_OK",
				"PURCHASED 30001 x1 for 7", "restore RESULT_OK"), answers);
	}

	@Test
	public void withNoMarketNothingIsSupported() {
		// With the action unbindable, both calls return false and no callback ever arrives, even
		// after idling.
		shadowOf(app).declareActionUnbindable(BIND);
		assertFalse(billingService.checkBillingSupported());
		assertFalse(billingService.requestPurchase("30001", "7"));
		idle();
		assertEquals(List.of(), answers);
	}
}
