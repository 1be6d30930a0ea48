package com.bravelix.payment.inappbilling;

/**
 * Whose purchases the app keeps: the signed-in user, set when the home screen opens. What is
 * recorded of them (InAppBillingUtils' restored flag) is kept per user.
 */
public class PurchaseDatabase {

	static int userId;

	public static void setUserId(int id) {
		userId = id;
	}
}
