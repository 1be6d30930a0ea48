package com.bravelix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.bravelix.AppTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestCase {

	@Test
	public void homeOpensOnTheStoreTab() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com");
		assertEquals(BravelixHome.TAB_STORE, home.get().getTabHost().getCurrentTab());
	}
}
