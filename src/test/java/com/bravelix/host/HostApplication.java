/*
 * Installed as the application, it turns one SDK-sandbox feature flag off in onCreate, before any
 * activity is built. It also declares four shadows with no implementation methods, whose bindings
 * displace Robolectric's defaults for those classes.
 */
package com.bravelix.host;

import android.app.Application;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host set-up that lets the app's TabActivity and ActivityGroups run in Robolectric, for the
 * tests and the start (named in robolectric.properties). LocalActivityManager on SDK 35 needs the
 * SDK-sandbox activity flag off, and Robolectric's own shadows of TabActivity, ActivityGroup,
 * TabHost and TabSpec are replaced by empty ones so that the framework's code runs.
 */
public class HostApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Wraps the real flag implementation in the fake one, so every other flag keeps its
			// real value while this one is forced to false, and installs the result as the static
			// FEATURE_FLAGS.
			Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
			Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
			Class<?> fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl");
			Object f = fake.getConstructor(featureFlags).newInstance(
					Class.forName("com.android.sdksandbox.flags.FeatureFlagsImpl").getConstructor().newInstance());
			fake.getMethod("setFlag", String.class, boolean.class).invoke(f,
					(String) flags.getField("FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT").get(null), false);
			ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", f);
		} catch (ReflectiveOperationException e) {
			// Any missing class or member stops start-up instead of letting it run with the flag
			// still on.
			throw new IllegalStateException(e);
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
