/*
 * Overrides ContextImpl.startActivity so that every start from a context carries
 * FLAG_ACTIVITY_NEW_TASK, then passes the start on to the real method.
 */
package com.bravelix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host set-up (see HostApplication). Robolectric gives every activity the
 * application's base context and hands a receiver the sender's context, where a device hands a
 * receiver the activity that registered it. So an activity start made from such a receiver goes on
 * here as the activity's own start would, in a task, instead of being refused.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

	@RealObject
	private Context realContext;

	@Implementation
	protected void startActivity(Intent intent, Bundle options) {
		// addFlags changes the caller's intent in place; the @Direct reflector calls the real
		// ContextImpl method, so the start does not loop back into this override.
		reflector(ContextImplReflector.class, realContext).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options);
	}

	@ForType(className = ShadowContextImpl.CLASS_NAME)
	interface ContextImplReflector {
		@Direct
		void startActivity(Intent intent, Bundle options);
	}
}
