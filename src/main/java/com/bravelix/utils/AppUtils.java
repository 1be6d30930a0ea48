/*
 * Opens the support page, whose address is held in a string resource, in whichever activity
 * handles ACTION_VIEW for it.
 */
package com.bravelix.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bravelix.R;

public class AppUtils {

    public static void gotoSupport(Activity parent) {
        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(parent.getString(R.string.get_satisfaction_url)));
        parent.startActivity(openBrowserIntent);
    }
}
