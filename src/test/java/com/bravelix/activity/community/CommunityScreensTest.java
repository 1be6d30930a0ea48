/*
 * Drives the community tab against the test backend. The friends stream and the public stream each
 * show a first page of ten of the collector's entries plus a footer row, and Load More fetches the
 * rest. Paging is tried first with the server property pointed at port 1 on the local host and
 * then at the backend again, so a failed page must leave the footer ready for a retry. Rows lead
 * on into stacked profiles and the comic screen, and a friends lookup interrupted by a tab switch
 * must run again.
 */
package com.bravelix.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.BravelixHome;
import com.bravelix.activity.ComicInfoScreen;
import com.bravelix.activity.ScreenTestCase;
import com.bravelix.activity.UserInfoScreen;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.ServiceResponseListener;

import java.util.List;

import backend.Data;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CommunityScreensTest extends ScreenTestCase {

	/** The collector gets and starts reading six comics: twelve groups of what they did. */
	private void collectorReadsSixComics() {
		Data.User collector = backend.data.userByEmail("collector@example.com");
		// The first id, 10001, is the comic that the friends test later expects the purchase row's
		// link to open.
		for (int id : new int[] {10001, 10002, 10003, 11001, 11002, 11003}) {
			backend.data.acquire(collector, List.of(id));
			backend.data.event(collector, 3).ivIds.add(id);
		}
	}

	/**
	 * Reads the activity currently shown inside the community tab's group on every call, so after
	 * navigation it returns the new screen.
	 */
	private static Activity screen() {
		return screen(CommunityActivityGroup.group);
	}

	private static void loadMore(ListView stream) throws InterruptedException {
		// The footer is found by id inside the list, and its parent is the row that takes the
		// click.
		View footer = stream.findViewById(R.id.loadMoreTxt);
		// More than one item means at least one entry besides the footer, so there is something to
		// page from.
		waitFor(() -> stream.getCount() > 1 && ((TextView) footer).getText().toString().equals("Load More"));
		click((View) footer.getParent());
		// The footer reads "Load More" again whether the page arrives or the request fails, so
		// callers check the row count themselves.
		waitFor(() -> ((TextView) footer).getText().toString().equals("Load More"));
	}

	@Test
	public void friendsStreamWithLoadMoreOpensAProfileWithFriendsAndAComic() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com"), collector = backend.data.userByEmail("collector@example.com");
		reader.friends.add(collector.id);
		collector.friends.add(reader.id);
		backend.data.event(reader, 11).otherUserId = collector.id;
		collectorReadsSixComics();
		home("reader@example.com", BravelixHome.TAB_COMMUNITY);
		Activity community = screen();
		ListView friends = community.findViewById(R.id.friendStreamList);
		// Ten entries from the first page plus the footer row.
		waitFor(() -> friends.getCount() == 10 + 1);
		assertEquals("friends_tab", ((TabHost) community.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		View newest = row(friends, "Cal has been reading Skyline Couriers #3");
		assertTrue(texts(newest).get(1).endsWith(" via Android"));
		// With the server at port 1 on the local host, this Load More does not add rows; the next
		// one, with the backend restored, adds the last two for 12 + 1 items.
		System.setProperty("bravelix.server", "http://127.0.0.1:1");
		loadMore(friends);
		System.setProperty("bravelix.server", backend.url());
		loadMore(friends);
		waitFor(() -> friends.getCount() == 12 + 1);
		row(friends, "Cal purchased The Night Watch #1");

		// The avatar of the purchase row opens the collector's profile inside the same tab.
		click(row(friends, "Cal purchased The Night Watch #1").findViewById(R.id.avatar));
		waitFor(() -> screen() instanceof UserInfoScreen);
		Activity profile = screen();
		assertEquals("Cal Collector", ((TextView) profile.findViewById(R.id.header_title)).getText().toString());
		assertTrue(((TextView) profile.findViewById(R.id.userinfo_extrainfo_txt)).getText().toString().startsWith("York"));
		GridView theirFriends = profile.findViewById(R.id.userinfo_friends_grid);
		row(theirFriends, "Ann Reader");
		assertEquals(View.GONE, profile.findViewById(R.id.comicinfo_progressbar).getVisibility());
		// a friend's profile opens over it, and back returns to it
		tap(theirFriends, "Ann Reader");
		// The second condition tells the friend's newly opened profile apart from the one already
		// shown.
		waitFor(() -> screen() instanceof UserInfoScreen && screen() != profile);
		assertEquals("Ann Reader", ((TextView) screen().findViewById(R.id.header_title)).getText().toString());
		back(screen());
		assertEquals(profile, screen());
		// The hardware back closes the friend's profile, while the profile's own back button
		// leaves to the community screen.
		click(profile.findViewById(R.id.user_info_back_btn));
		assertEquals(community, screen());

		TextView body = row(friends, "Cal purchased The Night Watch #1").findViewById(R.id.bodytext);
		// The body text carries comic titles as ClickableSpans, and calling the first span's
		// onClick stands in for a tap on the title.
		ClickableSpan[] comics = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
		comics[0].onClick(body);
		waitFor(() -> true);
		assertTrue(screen() instanceof ComicInfoScreen);
		assertEquals(10001, ((IssueVariation) screen().getIntent().getSerializableExtra("extra_comic")).id);
	}

	@Test
	public void aFriendsLookupCutShortByLeavingTheTabRunsAgainOnReturn() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com"), collector = backend.data.userByEmail("collector@example.com");
		reader.friends.add(collector.id);
		collector.friends.add(reader.id);
		collectorReadsSixComics();
		TabHost homeTabs = home("reader@example.com", BravelixHome.TAB_COMMUNITY).get().getTabHost();
		Activity community = screen();
		// The screen's private listener is read by name so the test can see when its request has
		// been issued.
		ServiceResponseListener lookup = ReflectionHelpers.getField(community, "loadFriendsListener");
		// The test counts on the backend needing the lock on backend.data to answer, so holding it
		// while the request is out and the tab changes keeps the lookup from finishing first.
		synchronized (backend.data) {
			waitFor(() -> lookup.getRequest() != null);
			homeTabs.setCurrentTab(BravelixHome.TAB_LIBRARY);
		}
		// Returning to the tab must start the lookup anew and fill ten rows plus the footer.
		homeTabs.setCurrentTab(BravelixHome.TAB_COMMUNITY);
		ListView friends = community.findViewById(R.id.friendStreamList);
		waitFor(() -> friends.getCount() == 10 + 1);
		assertEquals("friends_tab", ((TabHost) community.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void withoutFriendsThePublicStreamShowsAndTheFriendsTabSaysSo() throws Exception {
		// The reader has no friends here, so the tab opens on all_tab with the public stream.
		collectorReadsSixComics();
		home("reader@example.com", BravelixHome.TAB_COMMUNITY);
		Activity community = screen();
		TabHost tabs = community.findViewById(android.R.id.tabhost);
		ListView everyone = community.findViewById(R.id.publicStreamList);
		waitFor(() -> everyone.getCount() == 10 + 1);
		assertEquals("all_tab", tabs.getCurrentTabTag());
		System.setProperty("bravelix.server", "http://127.0.0.1:1");
		loadMore(everyone);
		System.setProperty("bravelix.server", backend.url());
		loadMore(everyone);
		waitFor(() -> everyone.getCount() == 12 + 1);

		tabs.setCurrentTabByTag("friends_tab");
		assertEquals(View.VISIBLE, community.findViewById(R.id.noFriendsMsg).getVisibility());
		tabs.setCurrentTabByTag("all_tab");
		// noFriendsMsg becomes INVISIBLE rather than GONE once the public tab is shown again.
		assertEquals(View.INVISIBLE, community.findViewById(R.id.noFriendsMsg).getVisibility());
	}
}
