/*
 * Exercises buying through the billing service that AppTestCase binds. A comic is fetched from the
 * backend, put in the basket, and bought from its info screen, first while the market service
 * reports nothing and then with reportPurchases on. That static flag on the service selects the
 * outcome, so it is reset after each test to keep later tests unpaid.
 */
package com.bravelix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.bravelix.AppTestCase;
import com.bravelix.R;
import com.bravelix.activity.store.StoreActivityGroup;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.payment.inappbilling.InAppBillingUtils;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.service.command.comic.FindComicByIdCommand;
import com.bravelix.utils.StoreUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Data;

public class InAppPurchaseTest extends AppTestCase {

	@After
	public void marketBackToUnpaid() {
		MarketBillingService.reportPurchases = false;
	}

	@Test
	public void buyAComicFromItsInfoScreen() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com");
		Data.User reader = backend.data.userByEmail("reader@example.com");
		Answer found = new Answer();
		// The command runs on its own thread; Answer.get drives the main looper until its result
		// arrives.
		new FindComicByIdCommand(reader.id, 11001, found).execute();
		IssueVariation iv = found.get();
		// Putting the comic in the basket lets the last check see that a completed purchase
		// empties it.
		StoreUtils.addItem(iv, context);
		Intent info = new Intent(home.get(), ComicInfoScreen.class).putExtra(ComicInfoScreen.EXTRA_COMIC, iv);
		StoreActivityGroup.group.replaceView("comic_info", false, info);

		StoreActivityGroup.group.getCurrentActivity().findViewById(R.id.comicinfo_action_btn).performClick();
		// Buying starts an activity; the test delivers that intent to the home as the system
		// would.
		home.newIntent(nextStarted());
		waitFor(() -> true);
		assertFalse("unpaid by default", ComicDBHelper.own(context, 11001));
		assertFalse(reader.owned.contains(11001));

		MarketBillingService.reportPurchases = true;
		StoreActivityGroup.group.getCurrentActivity().findViewById(R.id.comicinfo_action_btn).performClick();
		home.newIntent(nextStarted());
		// Ownership has to show both in the local database and on the backend before the basket is
		// checked.
		waitFor(() -> ComicDBHelper.own(context, 11001) && reader.owned.contains(11001));
		assertEquals(0, StoreUtils.getBasketSize(context));
	}

	@Test
	public void purchasesAreRestoredOnceAndNoMarketCannotConnect() throws Exception {
		home("reader@example.com");
		// Waits until the first home has set up the purchase database.
		waitFor(() -> InAppBillingUtils.isPurchaseDBInitialized(context));

		// With the billing action unbindable, a second home cannot reach the market and has to
		// show the cannot-connect dialog.
		shadowOf((Application) context).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		BravelixHome home = Robolectric.buildActivity(BravelixHome.class).setup().get();
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().contains(home.getString(R.string.cannot_connect_title)));
	}
}
