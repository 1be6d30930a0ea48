/*
 * Swaps Robolectric's getParent for a plain read of the activity's mParent field, so a child
 * screen's calls on its parent reach the ActivityGroup that holds it.
 */
package com.bravelix.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the host set-up (see HostApplication). Robolectric's own shadow answers getParent() with
 * a parent of its own that nothing sets, so an activity a group starts had no parent. Here it is
 * the group that started it, as on a device.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
