/*
 * Drives the store tab from end to end in Robolectric against the backend replacement. Each test
 * seeds backend.data, signs a user in through home(), then clicks through the screens that
 * StoreActivityGroup swaps into its content view. It then checks what those screens show and what
 * lands in the local database, in the backend user and in the basket. The helpers build on one
 * another: shown reads the group's current screen, screen waits until it has a given type, and
 * openCover, openIssue, addToCart and openCart chain those waits into paths that start and end on
 * the store home. Because the group is static, every step must wait for its screen before the next
 * click.
 */
package com.bravelix.activity.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravelix.activity.ScreenTestCase;
import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.download.DownloadManager;
import com.bravelix.manager.UserManager;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.Publisher;
import com.bravelix.model.comic.Title;
import com.bravelix.provider.ComicDBHelper;
import com.bravelix.reader.ReaderHelper;
import com.bravelix.utils.StoreUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Data;

/** The store tab's jobs, from its screens in the store group of the home, as the app joins them. */
public class StoreTabTest extends ScreenTestCase {

	/**
	 * The controller from the last signIn; deliverStarted and the library-tab check read it, so
	 * tests that use them must sign in first.
	 */
	private ActivityController<BravelixHome> home;

	/** The home of a signed-in user, with the library synced as the splash has it done. */
	private Data.User signIn(String email) throws Exception {
		home = home(email, BravelixHome.TAB_STORE);
		// Returns the backend's own record for the user, so a test can check its owned list after
		// an acquire or a payment.
		return backend.data.userByEmail(email);
	}

	/** The screen the store tab shows: the activity of the view the group has on screen. */
	private static Activity shown() {
		ViewGroup content = StoreActivityGroup.group.findViewById(android.R.id.content);
		// An empty content view means the group has not set up a screen yet; null then lets
		// screen() keep polling instead of failing on a cast.
		return content.getChildCount() == 0 ? null : screen(StoreActivityGroup.group);
	}

	private static <T extends Activity> T screen(Class<T> type) throws Exception {
		// Reads shown() again after the wait, because the screen may only have appeared on a later
		// poll.
		waitFor(() -> type.isInstance(shown()));
		return type.cast(shown());
	}

	private static void back(int times) {
		// Each pass pops one screen off the group, as the back key would; back(3) from a comic's
		// info leaves the issues and titles screens and ends on the store home.
		for (int i = 0; i < times; i++) {
			StoreActivityGroup.group.back();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static ListView list(Activity a, int id, int count) throws Exception {
		ListView list = a.findViewById(id);
		// The wait ends only once the adapter holds exactly count rows, so lists that are loaded
		// in pages are checked at their full length.
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	private static void pick(ListView list, int position) {
		// Goes through the item listener with the adapter's own id, so the screen gets the
		// position and id that a tap gives; the row view passed is null.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** Opens a comic from the store front's featured covers. */
	private static ComicInfoScreen openCover(String coverDescription) throws Exception {
		ViewGroup featured = screen(StoreHomeScreen.class).findViewById(R.id.discover_box_featured_container);
		// Covers are added only after the store answers, so this waits for at least one before it
		// matches each cover's title text.
		waitFor(() -> featured.getChildCount() > 0);
		for (int i = 0; i < featured.getChildCount(); i++) {
			View cover = featured.getChildAt(i);
			if (((TextView) cover.findViewById(R.id.store_discover_item_title)).getText().toString().equals(coverDescription)) {
				cover.performClick();
				return screen(ComicInfoScreen.class);
			}
		}
		// Reached when no cover carries the text, which fails the calling test and names what it
		// looked for.
		throw new AssertionError("no cover " + coverDescription);
	}

	/** Opens an issue from the store's titles and the title's issues. */
	private static ComicInfoScreen openIssue(String title, int number) throws Exception {
		screen(StoreHomeScreen.class).findViewById(R.id.store_home_titles_btn).performClick();
		// Expects exactly five titles, as the backend seeds them; every title whose name matches
		// is picked.
		ListView titles = list(screen(TitlesScreen.class), R.id.store_titles_listview, 5);
		for (int i = 0; i < 5; i++) {
			if (((Title) titles.getAdapter().getItem(i)).name.equals(title)) {
				pick(titles, i);
			}
		}
		ListView issues = screen(ComicsScreen.class).findViewById(R.id.store_comics_listview);
		// Issues can arrive in pages, so this waits until the list reaches the issue; issue number
		// n sits at row n - 1, so issue 2 is row 1.
		waitFor(() -> issues.getAdapter().getCount() >= number);
		pick(issues, number - 1);
		return screen(ComicInfoScreen.class);
	}

	private static void addToCart(String title, int number) throws Exception {
		openIssue(title, number).findViewById(R.id.comicinfo_addtocart_btn).performClick();
		// The added-to-basket dialog is closed before backing out, and back(3) then lands on the
		// store home, where openCart must start.
		ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
		back(3);
	}

	private static CartScreen openCart() throws Exception {
		// Only works from the store home, because the basket button is looked up in the header
		// there.
		screen(StoreHomeScreen.class).findViewById(R.id.store_header_basket_btn).performClick();
		return screen(CartScreen.class);
	}

	/** Hands the home what a screen started, as the single-task home gets it. */
	private Intent deliverStarted() throws Exception {
		Intent intent = nextStarted();
		// The screen started the home with an intent; newIntent hands it to the running home as a
		// single-task activity would get it, so the home can switch to the section the intent asks
		// for.
		home.newIntent(intent);
		return intent;
	}

	@Test
	public void storeHomeShowsItsBoxesWithCoversRetriesAfterAFaultAndOpensTheLists() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com");
		Data.User collector = backend.data.userByEmail("collector@example.com");
		// Mutual friends, with the collector owning 11002, give the reader's friends box exactly
		// one cover to show.
		reader.friends.add(collector.id);
		collector.friends.add(reader.id);
		backend.data.acquire(collector, List.of(11002));
		// the services answer nothing useful at first
		System.setProperty("bravelix.server", backend.url() + "/down");
		home("reader@example.com");
		StoreHomeScreen store = screen(StoreHomeScreen.class);
		waitFor(() -> shows(store, R.id.store_home_retry_btn));
		assertTrue(shows(store, R.id.store_home_retry_msg));

		// Points back at the live backend before the retry, so the retried requests succeed.
		System.setProperty("bravelix.server", backend.url());
		store.findViewById(R.id.store_home_retry_btn).performClick();
		ViewGroup featured = store.findViewById(R.id.discover_box_featured_container);
		waitFor(() -> featured.getChildCount() == 4);
		assertFalse(shows(store, R.id.store_home_retry_btn));
		assertEquals("The Night Watch #1", ((TextView) featured.getChildAt(0).findViewById(R.id.store_discover_item_title)).getText().toString());
		ImageView cover = featured.getChildAt(0).findViewById(R.id.store_discover_item_cover);
		// Cover images load asynchronously; the wait on the bitmap width shows that the image
		// itself has reached the view.
		waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 32);
		assertTrue(shows(store, R.id.store_top_box));
		assertTrue(((ViewGroup) store.findViewById(R.id.discover_box_top_container)).getChildCount() > 0);
		ViewGroup friends = store.findViewById(R.id.discover_box_friends_container);
		assertEquals(1, friends.getChildCount());
		assertEquals("Skyline Couriers #2", ((TextView) friends.getChildAt(0).findViewById(R.id.store_discover_item_title)).getText().toString());

		// Each list button pushes its screen onto the group, and back(1) pops it so that the next
		// button is clicked on the home again.
		store.findViewById(R.id.store_home_titles_btn).performClick();
		screen(TitlesScreen.class);
		back(1);
		store.findViewById(R.id.store_home_publishers_btn).performClick();
		screen(PublishersScreen.class);
		back(1);
		store.findViewById(R.id.store_home_freecomics_btn).performClick();
		screen(FreeComicsScreen.class);
	}

	@Test
	public void browseTitlesAndATitlesIssuesPageByPagePublishersOfEachKindAndFreeComics() throws Exception {
		signIn("collector@example.com");
		StoreHomeScreen store = screen(StoreHomeScreen.class);
		waitFor(() -> ((ViewGroup) store.findViewById(R.id.discover_box_featured_container)).getChildCount() == 4);
		// no friend has bought anything, so that box is hidden
		assertFalse(shows(store, R.id.store_friends_purchases_box));
		store.findViewById(R.id.store_home_titles_btn).performClick();
		// Titles come in the backend's order; the second is the title with 120 issues.
		ListView titles = list(screen(TitlesScreen.class), R.id.store_titles_listview, 5);
		assertEquals("Long Road Home", ((Title) titles.getAdapter().getItem(1)).name);
		pick(titles, 1);
		// its 120 issues come ten a page
		ComicsScreen issues = screen(ComicsScreen.class);
		assertEquals("Long Road Home", text(issues, R.id.header_title));
		// Waiting for all 120 rows means every page was fetched in turn, and row 119 holds the
		// last issue.
		ListView issueList = list(issues, R.id.store_comics_listview, 120);
		assertEquals("Long Road Home #120", ((IssueVariation) issueList.getAdapter().getItem(119)).coverDescription);
		// Leaves the issues and titles screens to return to the store home.
		back(2);

		screen(StoreHomeScreen.class).findViewById(R.id.store_home_publishers_btn).performClick();
		PublishersScreen publishers = screen(PublishersScreen.class);
		ListView publisherList = list(publishers, R.id.store_publishers_listview, 1);
		assertEquals("Northlight Comics", ((Publisher) publisherList.getAdapter().getItem(0)).name);
		// The asserts follow the clicks directly, so the indie and creator-owned tabs have
		// refilled the same ListView before each click returns.
		publishers.findViewById(R.id.store_pubs_indie_txt).performClick();
		assertEquals("Tin Roof Press", ((Publisher) publisherList.getAdapter().getItem(0)).name);
		publishers.findViewById(R.id.store_pubs_crea_owned_txt).performClick();
		assertEquals("Own Hands Studio", ((Publisher) publisherList.getAdapter().getItem(0)).name);
		// Picking a publisher opens a titles screen that is headed by its name and lists only its
		// two titles.
		pick(publisherList, 0);
		TitlesScreen publisherTitles = screen(TitlesScreen.class);
		assertEquals("Own Hands Studio", text(publisherTitles, R.id.header_title));
		list(publisherTitles, R.id.store_titles_listview, 2);
		back(2);

		screen(StoreHomeScreen.class).findViewById(R.id.store_home_freecomics_btn).performClick();
		// Lists the two issues that cost nothing, in the backend's order.
		ListView free = list(screen(FreeComicsScreen.class), R.id.store_freecomics_listview, 2);
		assertEquals("Paper Lanterns #1", ((IssueVariation) free.getAdapter().getItem(0)).coverDescription);
		assertEquals("The Night Watch #1", ((IssueVariation) free.getAdapter().getItem(1)).coverDescription);
	}

	@Test
	public void comicInfoShowsTheComicWithReadAndDownloadWhenOwnedFreeOrBuyNowAndAddToCartOtherwise() throws Exception {
		// Clearing the singleton makes the download run on a manager built for this test's
		// context.
		ReflectionHelpers.setStaticField(DownloadManager.class, "_instance", null);
		Data.User collector = backend.data.userByEmail("collector@example.com");
		// Owning 30001 makes its info screen show Read and a download button.
		backend.data.acquire(collector, List.of(30001));
		// the store gives this one away
		backend.data.issues.get(20002).cost = 0;
		signIn("collector@example.com");
		// The folder the download of 30001 fills; the free-space stats are registered for its
		// parent.
		File folder = ReaderHelper.getComicFolder(ComicDBHelper.getIssueVariation(context, 30001), context, false);
		// the device has room for the download
		ShadowStatFs.registerStats(folder.getParentFile(), 100000, 100000, 100000);

		ComicInfoScreen owned = openCover("A Quiet Orbit #1");
		assertEquals("A Quiet Orbit #1 · Own Hands Studio", text(owned, R.id.header_title));
		assertEquals("A lone station circles a silent moon. Issue 1.\n\nRELEASED: Apr 6, 2011", text(owned, R.id.comicinfo_blurb));
		ImageView cover = owned.findViewById(R.id.comicinfo_cover);
		waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 32);
		assertEquals("Read", text(owned, R.id.comicinfo_action_txt));
		assertFalse(shows(owned, R.id.comicinfo_price_txt));
		assertTrue(shows(owned, R.id.comicinfo_download_btn));
		// The progress bar shows as soon as the click starts the download, the button hides once
		// it ends, and the folder exists by then.
		owned.findViewById(R.id.comicinfo_download_btn).performClick();
		assertTrue(shows(owned, R.id.comicinfo_dl_progressbar));
		waitFor(() -> !shows(owned, R.id.comicinfo_download_btn));
		assertTrue(folder.exists());
		back(1);

		ComicInfoScreen free = openCover("Paper Lanterns #2");
		// A free issue that is not owned yet offers neither a price, the cart nor a download.
		assertEquals("Free", text(free, R.id.comicinfo_action_txt));
		assertFalse(shows(free, R.id.comicinfo_price_txt));
		assertFalse(shows(free, R.id.comicinfo_addtocart_btn));
		assertFalse(shows(free, R.id.comicinfo_download_btn));
		ViewGroup creators = free.findViewById(R.id.comicinfo_creators_container);
		assertTrue(shows(free, R.id.comicinfo_creators_container));
		// The creator row shows the name and the role from the backend's single credit for the
		// issue.
		assertEquals(1, creators.getChildCount());
		assertEquals("Di Park", ((TextView) creators.getChildAt(0).findViewById(R.id.creator_item_txt)).getText().toString());
		assertEquals("Writer", ((TextView) creators.getChildAt(0).findViewById(R.id.creator_item_info_txt)).getText().toString());
		back(1);

		ComicInfoScreen paid = openCover("Skyline Couriers #1");
		assertEquals("Buy Now", text(paid, R.id.comicinfo_action_txt));
		// The price text carries a trailing space, as the screen formats it.
		assertEquals("$2.99 ", text(paid, R.id.comicinfo_price_txt));
		assertTrue(shows(paid, R.id.comicinfo_addtocart_btn));
		assertEquals("Add to cart", text(paid, R.id.comicinfo_addtocart_txt));
	}

	@Test
	public void aFreeComicJoinsTheLibraryOnceAndItsButtonBecomesRead() throws Exception {
		// the store gives this one away
		backend.data.issues.get(20002).cost = 0;
		Data.User collector = signIn("collector@example.com");
		ComicInfoScreen info = openCover("Paper Lanterns #2");
		// Counting the toasts first lets the test prove that exactly one was shown, so the ignored
		// second tap added none.
		int toasts = ShadowToast.shownToastCount();
		info.findViewById(R.id.comicinfo_action_btn).performClick();
		// a second tap while the first request runs is ignored
		info.findViewById(R.id.comicinfo_action_btn).performClick();
		// The label turns to Read only once the acquire request has finished and the screen has
		// been redrawn.
		waitFor(() -> text(info, R.id.comicinfo_action_txt).equals("Read"));
		// redrawn as owned, with its one creator listed once
		assertEquals(1, ((ViewGroup) info.findViewById(R.id.comicinfo_creators_container)).getChildCount());
		// The acquire reaches both the local database and the backend's user.
		assertTrue(ComicDBHelper.own(context, 20002));
		assertTrue(collector.owned.contains(20002));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Paper Lanterns #2 has been added to your Library. You can now download or read it.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCartTakesAComicOnceShowsTheBadgeAndTotalRemovesItemsAndIgnoresAnEmptyCheckout() throws Exception {
		signIn("reader@example.com");
		ComicInfoScreen info = openCover("Skyline Couriers #1");
		// the same comic open on another screen
		ComicInfoScreen other = Robolectric.buildActivity(ComicInfoScreen.class, info.getIntent()).setup().get();
		info.findViewById(R.id.comicinfo_addtocart_btn).performClick();
		Dialog added = ShadowDialog.getLatestDialog();
		assertEquals("Skyline Couriers #1 has been added to your basket.",
				((TextView) added.findViewById(R.id.dialogMsg)).getText().toString());
		// The button's label changes on the screen that added the comic.
		assertEquals("In your cart", text(info, R.id.comicinfo_addtocart_txt));
		other.findViewById(R.id.comicinfo_addtocart_btn).performClick();
		assertEquals("This comic has already been added to the cart", ShadowToast.getTextOfLatestToast());
		added.findViewById(R.id.closeBtn).performClick();
		back(1);
		StoreHomeScreen store = screen(StoreHomeScreen.class);
		// Back on the home, the basket badge counts the one comic.
		assertTrue(shows(store, R.id.store_basket_noti));
		assertEquals("1", text(store, R.id.store_basket_noti));

		openIssue("Paper Lanterns", 2).findViewById(R.id.comicinfo_addtocart_btn).performClick();
		// View basket starts the home toward the cart, and deliverStarted hands it over so that
		// the group shows CartScreen.
		ShadowDialog.getLatestDialog().findViewById(R.id.viewBasketBtn).performClick();
		deliverStarted();
		CartScreen cart = screen(CartScreen.class);
		ListView items = list(cart, R.id.store_cart_listview, 2);
		// $2.99 plus $0.99 makes $3.98; removing row 0 leaves $0.99, so the rows keep the order
		// the comics were added in.
		assertEquals("Checkout $3.98", text(cart, R.id.store_checkout_btn));
		// getView builds a fresh row for position 0 each time, so its remove button acts on
		// whatever item is first at that moment.
		items.getAdapter().getView(0, null, items).findViewById(R.id.store_cart_item_remove_btn).performClick();
		assertEquals(1, items.getAdapter().getCount());
		assertEquals("Checkout $0.99", text(cart, R.id.store_checkout_btn));
		items.getAdapter().getView(0, null, items).findViewById(R.id.store_cart_item_remove_btn).performClick();
		assertEquals("Checkout $0.00", text(cart, R.id.store_checkout_btn));
		// With an empty cart, checkout starts nothing, so the cart is still the screen shown.
		cart.findViewById(R.id.store_checkout_btn).performClick();
		assertSame(cart, shown());
	}

	@Test
	public void aPromoCodeShowsTheSaleAndAZeroTotalAcquiresTheComicsAndGoesToTheLibrary() throws Exception {
		Data.User reader = signIn("reader@example.com");
		// Puts issue 3, id 10003, in the basket and returns to the store home.
		addToCart("The Night Watch", 3);
		CartScreen cart = openCart();
		cart.findViewById(R.id.store_cart_promo_msg).performClick();
		assertTrue(shows(cart, R.id.store_cart_promo_inputs));
		// an empty code sends nothing, so no sale comes back
		Dialog before = ShadowDialog.getLatestDialog();
		cart.findViewById(R.id.store_cart_redeem_btn).performClick();
		// Nothing can be awaited here, so the test waits a fixed half second to give any reply
		// time to show a dialog.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertSame(before, ShadowDialog.getLatestDialog());

		((EditText) cart.findViewById(R.id.store_cart_promocode)).setText("WATCHFREE");
		cart.findViewById(R.id.store_cart_redeem_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog sale = ShadowDialog.getLatestDialog();
		// $1.99 off leaves $0.00, so the code makes the $1.99 comic free.
		assertEquals("$1.99 ", ((TextView) sale.findViewById(R.id.totalSavings)).getText().toString());
		assertEquals("$0.00 ", ((TextView) sale.findViewById(R.id.newTotal)).getText().toString());
		// the comics on promotion, at their promo prices
		ListView promo = sale.findViewById(R.id.promoIvList);
		assertEquals(1, promo.getAdapter().getCount());
		assertEquals("$0.00 ", ((TextView) promo.getAdapter().getView(0, null, promo).findViewById(R.id.store_cart_item_cost)).getText().toString());
		// A zero total acquires the comics with no payment screen, empties the basket and starts
		// the home on its library section, which switches the tab.
		sale.findViewById(R.id.checkOutWithPromoBtn).performClick();
		waitFor(() -> !sale.isShowing());
		assertTrue(ComicDBHelper.own(context, 10003));
		assertTrue(reader.owned.contains(10003));
		assertEquals(0, StoreUtils.getBasketSize(context));
		assertEquals("library", deliverStarted().getStringExtra(BravelixHome.EXTRA_SECTION));
		assertEquals(BravelixHome.TAB_LIBRARY, home.get().getTabHost().getCurrentTab());
	}

	@Test
	public void payingFailsUnpaidThenANewCardAndTheStoredCardPayWhenApproved() throws Exception {
		Data.User reader = signIn("reader@example.com");
		addToCart("Skyline Couriers", 1);
		openCart().findViewById(R.id.store_checkout_btn).performClick();
		PaymentStep1Screen step1 = screen(PaymentStep1Screen.class);
		// The step first looks up a stored card; once its progress bar hides, the missing
		// instant-purchase button means there is none.
		waitFor(() -> !shows(step1, R.id.instantPurchaseProgress));
		// no stored card yet
		assertFalse(shows(step1, R.id.instantPurchaseBtn));
		((RadioGroup) step1.findViewById(R.id.cardtype_radiogroup)).check(R.id.card_mastercard);
		((CheckBox) step1.findViewById(R.id.rememberPaymentCB)).setChecked(true);
		step1.findViewById(R.id.continueToStep2Btn).performClick();

		PaymentStep2Screen step2 = screen(PaymentStep2Screen.class);
		// The spinners are found as the first child of each container, rather than by an id of
		// their own.
		Spinner country = (Spinner) ((ViewGroup) step2.findViewById(R.id.countrySpinnerContainer)).getChildAt(0);
		Spinner state = (Spinner) ((ViewGroup) step2.findViewById(R.id.usstateSpinnerContainer)).getChildAt(0);
		ViewGroup expiry = step2.findViewById(R.id.expiryspinnersContainer);
		// The adapters are only set once their lists arrive, so both are awaited before counting.
		waitFor(() -> country.getAdapter() != null && state.getAdapter() != null);
		// Four countries, six states and twelve entries in the first expiry spinner are what the
		// screen gets to choose from.
		assertEquals(4, country.getAdapter().getCount());
		assertEquals(6, state.getAdapter().getCount());
		assertEquals(12, ((Spinner) expiry.getChildAt(0)).getAdapter().getCount());
		((Spinner) expiry.getChildAt(1)).setSelection(3);
		country.setSelection(1);
		((EditText) step2.findViewById(R.id.nameOnCardTI)).setText("Ann Reader");
		((EditText) step2.findViewById(R.id.cardNumberTI)).setText("4111111111111111");
		((EditText) step2.findViewById(R.id.cscTI)).setText("123");
		((EditText) step2.findViewById(R.id.streetAddressTI)).setText("1 High Street");
		((EditText) step2.findViewById(R.id.cityTI)).setText("Albany");
		((EditText) step2.findViewById(R.id.zipcodeTI)).setText("12207");
		step2.findViewById(R.id.finalizePaymentBtn).performClick();
		// The card processor declines until approveCharges is called, so this first attempt fails
		// and 11001 stays unowned.
		waitFor(() -> "Your payment has failed, please check your card details and try again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ComicDBHelper.own(context, 11001));

		backend.cardProcessor.approveCharges();
		step2.findViewById(R.id.finalizePaymentBtn).performClick();
		// The same filled form is sent again and now pays, which acquires 11001 and empties the
		// basket.
		waitFor(() -> ComicDBHelper.own(context, 11001));
		assertTrue(reader.owned.contains(11001));
		assertEquals(0, StoreUtils.getBasketSize(context));
		// The started intent is only read, not delivered, so the home stays on the store tab for
		// the next purchase.
		assertEquals("library", nextStarted().getStringExtra(BravelixHome.EXTRA_SECTION));

		addToCart("Paper Lanterns", 2);
		openCart().findViewById(R.id.store_checkout_btn).performClick();
		PaymentStep1Screen stored = screen(PaymentStep1Screen.class);
		// The card remembered by the first purchase now brings up the instant-purchase button,
		// which pays for 20002 without the form.
		waitFor(() -> shows(stored, R.id.instantPurchaseBtn));
		stored.findViewById(R.id.instantPurchaseBtn).performClick();
		waitFor(() -> ComicDBHelper.own(context, 20002));
		assertTrue(reader.owned.contains(20002));
		assertEquals(0, StoreUtils.getBasketSize(context));
	}

	@Test
	public void anUnknownPromoCodeShowsTheServersMessageAndAPartPaidTotalGoesOnToPaymentWithTheCode() throws Exception {
		signIn("reader@example.com");
		addToCart("Skyline Couriers", 1);
		CartScreen cart = openCart();
		cart.findViewById(R.id.store_cart_promo_msg).performClick();
		Dialog before = ShadowDialog.getLatestDialog();
		((EditText) cart.findViewById(R.id.store_cart_promocode)).setText("NOSUCHCODE");
		cart.findViewById(R.id.store_cart_redeem_btn).performClick();
		// An unknown code shows the server's message as a toast and opens no sale dialog.
		waitFor(() -> "Invalid promo code".equals(ShadowToast.getTextOfLatestToast()));
		assertSame(before, ShadowDialog.getLatestDialog());

		((EditText) cart.findViewById(R.id.store_cart_promocode)).setText("HALFPRICE");
		cart.findViewById(R.id.store_cart_redeem_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog sale = ShadowDialog.getLatestDialog();
		// Half of $2.99: $1.49 off leaves $1.50, so the two still add up to the full price.
		assertEquals("$1.49 ", ((TextView) sale.findViewById(R.id.totalSavings)).getText().toString());
		assertEquals("$1.50 ", ((TextView) sale.findViewById(R.id.newTotal)).getText().toString());
		// A total above zero goes on to payment step 1 with the code in the intent, closes the
		// dialog and keeps the basket.
		sale.findViewById(R.id.checkOutWithPromoBtn).performClick();
		assertEquals("HALFPRICE", screen(PaymentStep1Screen.class).getIntent().getStringExtra("promoCode"));
		assertFalse(sale.isShowing());
		assertEquals(1, StoreUtils.getBasketSize(context));
	}

	@Test
	public void anUnpaidStoredCardAndAnIncompleteNewCardKeepTheBasket() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com");
		// a card stored by an earlier purchase
		reader.card = new JSONObject("{CreditCardNumber: '************1111', CreditCardType: visa, CVV2: '', BuyerFirstName: Ann,"
				+ " BuyerLastName: Reader, BuyerAddress1: '1 High Street', BuyerCity: Leeds, BuyerState: '', BuyerZipCode: 'LS1 1AA',"
				+ " CountryName: 'United Kingdom'}");
		signIn("reader@example.com");
		addToCart("Skyline Couriers", 1);
		openCart().findViewById(R.id.store_checkout_btn).performClick();
		PaymentStep1Screen step1 = screen(PaymentStep1Screen.class);
		// The stored card is found, so the instant button shows; it is declined because charges
		// are never approved in this test.
		waitFor(() -> shows(step1, R.id.instantPurchaseBtn));
		step1.findViewById(R.id.instantPurchaseBtn).performClick();
		waitFor(() -> "Your payment has failed, please check your card details and try again".equals(ShadowToast.getTextOfLatestToast()));

		// the new card's form names the first thing missing, and sends nothing
		step1.findViewById(R.id.continueToStep2Btn).performClick();
		PaymentStep2Screen step2 = screen(PaymentStep2Screen.class);
		// Each required field with the toast shown when it is the first one empty; the last three
		// share a message.
		String[][] form = {{"nameOnCardTI", "The name on card is required"}, {"cardNumberTI", "The card number is required"},
				{"cscTI", "The card security code is required"}, {"streetAddressTI", "Details on the billing address are missing"},
				{"cityTI", "Details on the billing address are missing"}, {"zipcodeTI", "Details on the billing address are missing"}};
		for (String[] field : form) {
			// Each pass submits with the current field still empty, checks its toast, then fills
			// it with any text so the next pass reaches the next field.
			step2.findViewById(R.id.finalizePaymentBtn).performClick();
			waitFor(() -> field[1].equals(ShadowToast.getTextOfLatestToast()));
			// The reset is needed because the last three messages repeat, and a stale toast would
			// otherwise satisfy the next wait at once.
			ShadowToast.reset();
			((EditText) step2.findViewById(ReflectionHelpers.getStaticField(R.id.class, field[0]))).setText("Ann Reader");
		}
		// Nothing was charged, so the comic stays unowned on both sides and the basket keeps its
		// one comic.
		assertFalse(ComicDBHelper.own(context, 11001));
		assertFalse(reader.owned.contains(11001));
		assertEquals(1, StoreUtils.getBasketSize(context));
	}
}
