package com.bravelix.payment.inappbilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

public class InAppBillingUtils {

	private static final String PURCHASE_DB_PREFS_FILE = "purchase_database";
	private static final String PURCHASE_DB_INITIALIZED = "initialized_";

	/** Marks the current user's purchases as restored from the market. */
	public static void setPurchaseDBInitialized(Context context) {
		prefs(context).edit().putBoolean(PURCHASE_DB_INITIALIZED + PurchaseDatabase.userId, true).commit();
	}

	public static boolean isPurchaseDBInitialized(Context context) {
		return prefs(context).getBoolean(PURCHASE_DB_INITIALIZED + PurchaseDatabase.userId, false);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PURCHASE_DB_PREFS_FILE, Context.MODE_PRIVATE);
	}

	public static Dialog createHelpDialog(Context context, String title, String message) {
		return new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
