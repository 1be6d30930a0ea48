/*
 * Tests search across the library and the store. A header button or the search key opens the
 * system search box; the test types and submits a query, builds the SearchScreen from the intent
 * that submission starts, and checks its two result sections. Tapping a result starts the home,
 * which opens the comic or title in the matching tab. SystemSearch supplies the searchable lookup
 * the framework's search dialog needs, and the helpers reach the dialog's views through framework
 * ids.
 */
package com.bravelix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravelix.R;
import com.bravelix.activity.library.LibraryActivityGroup;
import com.bravelix.activity.store.ComicsScreen;
import com.bravelix.activity.store.StoreActivityGroup;
import com.bravelix.model.comic.IssueVariation;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Config(shadows = SearchScreenTest.SystemSearch.class)
public class SearchScreenTest extends ScreenTestCase {

	/**
	 * The device's search service, which Robolectric leaves out: it finds an activity's searchable
	 * configuration as the system does, the activity's own or else the app's default searchable.
	 */
	@Implements(SearchManager.class)
	public static class SystemSearch extends ShadowSearchManager {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) {
			try {
				Context context = RuntimeEnvironment.getApplication();
				PackageManager pm = context.getPackageManager();
				ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
				if (activity.metaData == null || !activity.metaData.containsKey("android.app.searchable")) {
					String searchable = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
							.metaData.getString("android.app.default_searchable");
					// The class name from default_searchable is resolved within this app's
					// package.
					activity = pm.getActivityInfo(new ComponentName(context, searchable), PackageManager.GET_META_DATA);
				}
				// SearchableInfo.getActivityMetaData is hidden API, so it is called by reflection,
				// here with user id 0.
				return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
						ClassParameter.from(Context.class, context), ClassParameter.from(ActivityInfo.class, activity),
						ClassParameter.from(int.class, 0));
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown activity means there is no searchable configuration, so null is
				// returned.
				return null;
			}
		}
	}

	private static View box(String id) {
		// Looked up by name among the android package's ids, because the search dialog's views
		// come from framework layouts.
		return ShadowDialog.getLatestDialog().findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "android"));
	}

	/** Types the query into the search box the system opened and submits it. */
	private static SearchScreen search(String query) {
		TextView typed = (TextView) box("search_src_text");
		typed.setText(query);
		// Firing IME_ACTION_SEARCH submits the box as the keyboard's search key would, and the
		// dialog then starts SearchScreen.
		typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The started intent carries the query; building the activity from it runs the search.
		return Robolectric.buildActivity(SearchScreen.class, started()).setup().get();
	}

	@Test
	public void searchFromTheLibraryHeaderFindsMyComicsAndTheStoreEachOpeningInItsTab() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com", BravelixHome.TAB_LIBRARY);
		click(screen(LibraryActivityGroup.group).findViewById(R.id.lib_header_search_btn));
		SearchScreen results = search("night");
		assertEquals("night", ((TextView) results.findViewById(R.id.header_title)).getText().toString());
		TabHost tabs = results.findViewById(android.R.id.tabhost);
		// A search started from the library shows the library section first.
		assertEquals(SearchScreen.SECTION_LIBRARY, tabs.getCurrentTabTag());
		ListView mine = results.findViewById(R.id.searchResultList);
		// The matching library row shows exactly these two texts, and two rows match in all.
		assertEquals(List.of("The Night Watch #2", "Northlight Comics"), texts(row(mine, "The Night Watch #2")));
		assertEquals(2, mine.getCount());
		// With hits, the library's no-result message is invisible.
		assertEquals(View.INVISIBLE, results.findViewById(R.id.searchNoResultMsg).getVisibility());
		ListView store = results.findViewById(R.id.searchStoreResultList);
		// Store results come from the backend, so the test waits until the spinner is gone and one
		// title is listed.
		waitFor(() -> results.findViewById(R.id.loadingSpinner).getVisibility() == View.GONE && store.getCount() == 1);
		// A store row shows the title, then a line with its issue count.
		assertEquals(List.of("The Night Watch", "3 issues / Northlight Comics"), texts(row(store, "The Night Watch")));

		tap(mine, "The Night Watch #2");
		// The tap starts the home; handing it the intent opens the issue's info page inside the
		// library group.
		home.newIntent(started());
		assertEquals(BravelixHome.TAB_LIBRARY, home.get().getTabHost().getCurrentTab());
		Activity info = screen(LibraryActivityGroup.group);
		assertTrue(info instanceof ComicInfoScreen);
		// 10002 is the id of the tapped issue in the backend's data.
		assertEquals(10002, ((IssueVariation) info.getIntent().getSerializableExtra("extra_comic")).id);

		// Store results sit on the screen's second tab; switching to it shows their list so the
		// row can be tapped there.
		tabs.setCurrentTabByTag(SearchScreen.SECTION_STORE);
		tap(store, "The Night Watch");
		home.newIntent(started());
		assertEquals(BravelixHome.TAB_STORE, home.get().getTabHost().getCurrentTab());
		Activity issues = screen(StoreActivityGroup.group);
		assertTrue(issues instanceof ComicsScreen);
		// The store row opens the title's issue list, passed the title id 10.
		assertEquals(10, issues.getIntent().getIntExtra("extra_title_id", 0));
	}

	@Test
	public void theSearchKeyInTheStoreShowsTheStoreFirstAndNoHitsSaySo() throws Exception {
		home("reader@example.com", BravelixHome.TAB_STORE);
		// true means the store page accepted the request and opened the search box.
		assertTrue(screen(StoreActivityGroup.group).onSearchRequested());
		SearchScreen results = search("zebra");
		TabHost tabs = results.findViewById(android.R.id.tabhost);
		// A search started from the store shows the store section first.
		assertEquals(SearchScreen.SECTION_STORE, tabs.getCurrentTabTag());
		waitFor(() -> results.findViewById(R.id.searchStoreNoResultMsg).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, results.findViewById(R.id.loadingSpinner).getVisibility());
		// With no hits anywhere, both no-result messages are visible and the spinner is gone.
		assertEquals(View.VISIBLE, results.findViewById(R.id.searchNoResultMsg).getVisibility());
	}

	@Test
	public void aSuggestionOpensTheComicInTheLibrary() throws Exception {
		ActivityController<BravelixHome> home = home("reader@example.com", BravelixHome.TAB_LIBRARY);
		click(screen(LibraryActivityGroup.group).findViewById(R.id.lib_header_search_btn));
		((SearchView) box("search_view")).setQuery("lantern", false);
		// the box lists what the provider suggests (its drop-down filters only in a shown window)
		SearchManager search = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		AutoCompleteTextView typed = (AutoCompleteTextView) box("search_src_text");
		((CursorAdapter) typed.getAdapter()).changeCursor(ReflectionHelpers.callInstanceMethod(search, "getSuggestions",
				ClassParameter.from(SearchableInfo.class, search.getSearchableInfo(new ComponentName(context, SearchScreen.class))),
				ClassParameter.from(String.class, "lantern")));
		// Exactly one library comic matches the query.
		assertEquals(1, typed.getAdapter().getCount());
		// an empty box suggests every comic of the library
		Cursor everything = ReflectionHelpers.callInstanceMethod(search, "getSuggestions",
				ClassParameter.from(SearchableInfo.class, search.getSearchableInfo(new ComponentName(context, SearchScreen.class))),
				ClassParameter.from(String.class, ""));
		assertEquals(3, everything.getCount());
		// The cursor is only counted, so it is closed at once.
		everything.close();
		// Only the position is passed, with null views, so the click acts on the first suggestion.
		typed.getOnItemClickListener().onItemClick(null, null, 0, 0);

		// The suggestion starts SearchScreen, which in turn starts the home; each started intent
		// is consumed in order.
		Robolectric.buildActivity(SearchScreen.class, started()).setup();
		home.newIntent(started());
		Activity info = screen(LibraryActivityGroup.group);
		assertTrue(info instanceof ComicInfoScreen);
		// 20001 is the suggested comic, now opened in the library group.
		assertEquals(20001, ((IssueVariation) info.getIntent().getSerializableExtra("extra_comic")).id);
	}
}
