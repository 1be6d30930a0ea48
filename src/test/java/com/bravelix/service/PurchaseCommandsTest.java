/*
 * Checks that acquiring comics, whether free, paid in-app or as a bundle, adds them to the user's
 * collection. Results are read both from the live Data.User owned set and from the collection
 * count command.
 */
package com.bravelix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravelix.BackendTestCase;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.purchase.TransactionType;
import com.bravelix.service.command.purchase.AcquireBundleCommand;
import com.bravelix.service.command.purchase.AcquireFreeComicCommand;
import com.bravelix.service.command.purchase.AssignComicAfterInAppPaymentCommand;
import com.bravelix.service.command.user.GetUserCollectionCount;

import org.junit.Test;

import backend.Data;

public class PurchaseCommandsTest extends BackendTestCase {

	private int count(int userId) throws Exception {
		Answer count = new Answer();
		new GetUserCollectionCount(userId, count).execute();
		// The count comes back as an Integer and is unboxed here; a null answer would throw a
		// NullPointerException at this line.
		return (Integer) count.get();
	}

	@Test
	public void aFreeComicJoinsTheCollectionAndAPaidOneIsRefused() throws Exception {
		Data.User collector = backend.data.userByEmail("collector@example.com");
		Answer free = new Answer();
		new AcquireFreeComicCommand(collector.id, new int[] {10001}, "", free).execute();
		assertTrue(((ResponseStatus) free.get()).isSuccess);
		assertTrue(collector.owned.contains(10001));
		// The count includes the comic just added to the collector's seeded collection.
		assertEquals(121, count(collector.id));

		Answer paid = new Answer();
		new AcquireFreeComicCommand(collector.id, new int[] {10002}, "", paid).execute();
		// 10002 is not free, so the free-comic command refuses it and the count stays at 121.
		assertFalse(((ResponseStatus) paid.get()).isSuccess);
		assertEquals(121, count(collector.id));
	}

	@Test
	public void aComicPaidInAppAndABundleJoinTheCollection() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com");
		Answer assigned = new Answer();
		new AssignComicAfterInAppPaymentCommand(reader.id, 11001, 2.99f, "GPA.1234", TransactionType.Android_Storefront, assigned).execute();
		assertTrue(((ResponseStatus) assigned.get()).isSuccess);

		Answer bundle = new Answer();
		// A bundle's ids go in as one comma-separated string. The count of 6 covers the in-app
		// comic and both bundle ids on top of what the reader already owned.
		new AcquireBundleCommand(reader.id, "30001,30002", 2.5f, 7, TransactionType.OneTime, bundle).execute();
		assertTrue(((ResponseStatus) bundle.get()).isSuccess);
		assertEquals(6, count(reader.id));
		assertTrue(reader.owned.contains(30002));
	}
}
