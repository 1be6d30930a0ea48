/*
 * Checks FacebookUtils sign-in, session restore and sharing against the Facebook classes available
 * to the tests. getUser wraps the callback API into a blocking call. One test shows that a second
 * Facebook instance reuses the session the first one saved. Others show that a refused stored
 * token or a cancelled authorize ends in onFailed.
 */
package com.bravelix.utils.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.bravelix.model.comic.IssueVariation;
import com.facebook.android.Facebook;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilsTest {

	/**
	 * setup takes the activity through create, start and resume, so FacebookUtils gets a running
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Asks FacebookUtils for the user: "id first-name", or "failed". */
	private String getUser(Facebook fb) throws InterruptedException {
		// The one-element array lets the anonymous listener hand back its result. The latch is
		// needed because requests run through AsyncFacebookRunner, which may answer on a
		// background thread.
		final String[] answer = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		FacebookUtils.getUser(fb, activity, new FacebookUtils.Listener() {
			public void onComplete(String uid, String name) { answer[0] = uid + " " + name; done.countDown(); }
			public void onFailed() { answer[0] = "failed"; done.countDown(); }
		});
		// Waits at most 10 seconds, so a listener that never fires fails the test instead of
		// hanging it.
		assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
		return answer[0];
	}

	@Test
	public void signsInThenRestoresTheSessionAndSharesAComic() throws Exception {
		String user = Facebook.USER_ID + " " + Facebook.USER_FIRST_NAME;
		Facebook first = new Facebook("app");
		assertEquals(user, getUser(first));
		Facebook second = new Facebook("app");
		assertEquals(user, getUser(second));
		// the stored session came back rather than a new sign-in
		assertEquals(first.getAccessToken(), second.getAccessToken());

		IssueVariation iv = new IssueVariation();
		iv.coverDescription = "Night Harbor #2";
		iv.webUrl = "http://127.0.0.1/comics/2002";
		iv.coverThumb = "http://127.0.0.1/covers/2002.jpg";
		// The post is recorded in the feed of the Facebook instance that was passed in, and it is
		// read back from there.
		FacebookUtils.shareOnFB(second, activity, iv, Facebook.USER_FIRST_NAME);
		Bundle post = second.feed.get(0);
		// The post name is built from the given first name and the comic's cover description.
		assertEquals(Facebook.USER_FIRST_NAME + " is reading Night Harbor #2 on ComicReader!", post.getString("name"));
		assertEquals(iv.webUrl, post.getString("link"));
		assertEquals(iv.coverThumb, post.getString("picture"));
	}

	@Test
	public void aStoredSessionTheServiceRefusesFailsAndIsCleared() throws Exception {
		Facebook revoked = new Facebook("app");
		revoked.setAccessToken("revoked");
		// Saves a session whose token the service refuses, so the next getUser restores it and
		// then fails.
		FacebookSessionStore.save(revoked, activity);
		assertEquals("failed", getUser(new Facebook("app")));
		// restore now returns false, so the refused session was removed from the store.
		assertFalse(FacebookSessionStore.restore(new Facebook("app"), activity));
	}

	@Test
	public void aCancelledSignInFails() throws Exception {
		// authorize cancels at once without a dialog, which getUser reports as a failure.
		Facebook cancelled = new Facebook("app") {
			@Override
			public void authorize(Activity activity, String[] permissions, DialogListener listener) {
				listener.onCancel();
			}
		};
		assertEquals("failed", getUser(cancelled));
	}
}
