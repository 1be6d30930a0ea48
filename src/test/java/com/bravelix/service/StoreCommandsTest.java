/*
 * Drives the store commands and reads their answers as the store screens do. Some commands answer
 * with plain objects: a map for the front store, a list of titles for a search, an IssueVariation
 * for one comic. The listing commands answer with an Object[] whose first element is a Jackson
 * JsonParser over the response body. The titles and issues helpers consume that stream, and the
 * paging loops show how a screen decides when to stop asking for more.
 */
package com.bravelix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelix.BackendTestCase;
import com.bravelix.model.comic.ComicsListPaged;
import com.bravelix.model.comic.FriendsPurchaseItem;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.LightIssueVariation;
import com.bravelix.model.comic.Publisher;
import com.bravelix.model.comic.Title;
import com.bravelix.model.community.Device;
import com.bravelix.service.command.comic.FindComicByIdCommand;
import com.bravelix.service.command.comic.FindComicInJSONByIdCommand;
import com.bravelix.service.command.store.FindAllTitlesCommand;
import com.bravelix.service.command.store.FindComicsByPublisherCommand;
import com.bravelix.service.command.store.FindFriendsPurchasesCommand;
import com.bravelix.service.command.store.FindIssuesByComicCommand;
import com.bravelix.service.command.store.FindPublishersCommand;
import com.bravelix.service.command.store.FindTopComicsCommand;
import com.bravelix.service.command.store.GetAllComicsCommand;
import com.bravelix.service.command.store.GetFreeComicsCommand;
import com.bravelix.service.command.store.GetFrontStoreCommand;
import com.bravelix.service.command.store.SearchInStoreCommand;
import com.bravelix.service.helper.JsonParserUtil;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.repository.StoreRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.junit.Test;

import backend.Data;

/** The store screens' requests, read as the screens read them. */
public class StoreCommandsTest extends BackendTestCase {

	/**
	 * Only the id is needed, so each call looks the user up again.
	 */
	private int reader() {
		return backend.data.userByEmail("reader@example.com").id;
	}

	/** A streamed list of titles, read as TitlesScreen reads it. */
	private static List<Title> titles(Answer answer) throws Exception {
		// The first nextToken steps onto the array's START_ARRAY. Each later token starts one
		// title until END_ARRAY, so parseTitle must leave the parser on that title's last token or
		// the loop would misread the stream.
		JsonParser jp = (JsonParser) ((Object[]) answer.get())[0];
		List<Title> titles = new ArrayList<Title>();
		jp.nextToken();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			titles.add(JsonParserUtil.parseTitle(jp, ""));
		}
		return titles;
	}

	/** The issue variations in a streamed "Data" array, wherever it is nested, as the screens read them. */
	private static List<IssueVariation> issues(Answer answer) throws Exception {
		JsonParser jp = (JsonParser) ((Object[]) answer.get())[0];
		List<IssueVariation> ivs = new ArrayList<IssueVariation>();
		// Walks every token until the stream ends (null) and reads any array whose field is named
		// "Data", at any depth; a response with several such arrays adds them all.
		for (JsonToken t; (t = jp.nextToken()) != null; ) {
			if (t == JsonToken.START_ARRAY && "Data".equals(jp.getCurrentName())) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					ivs.add(JsonParserUtil.parseIssueVariation(jp, ""));
				}
			}
		}
		return ivs;
	}

	@Test
	public void browseTheStore() throws Exception {
		Answer front = new Answer();
		new GetFrontStoreCommand(reader(), front).execute();
		HashMap<String, ArrayList<LightIssueVariation>> store = front.get();
		ArrayList<LightIssueVariation> featured = store.get(StoreRepository.KEY_FEATURED_COMICS);
		assertEquals(4, featured.size());
		assertEquals("Skyline Couriers #1", featured.get(1).coverDescription);
		assertEquals("Tin Roof Press", featured.get(2).publisher.name);
		// The reader has no friends in this test, so the friends' section is present but empty.
		assertEquals(0, store.get(StoreRepository.KEY_FRIEND_COMICS).size());

		// titles page by page, as long as a page is full
		List<Title> all = new ArrayList<Title>();
		List<Title> page;
		int n = 0;
		// Asks for pages of 2 until one comes back short. Three requests means pages of 2, 2 and 0
		// or 1. A title count that is a multiple of 2 still ends the loop, on an empty page.
		do {
			Answer answer = new Answer();
			new FindAllTitlesCommand(reader(), ++n, 2, answer).execute();
			all.addAll(page = titles(answer));
		} while (page.size() >= 2);
		assertEquals(3, n);
		assertEquals("A Quiet Orbit", all.get(0).name);
		assertEquals(120, all.get(1).numberOfIssues);

		// a title's issues, until a page comes back empty
		List<IssueVariation> issues = new ArrayList<IssueVariation>();
		List<IssueVariation> ivs;
		n = 0;
		// Unlike the titles loop, this one stops only on an empty page. Title 11's four issues
		// come back as 3, then 1, then an empty page, which ends the loop after three requests.
		do {
			Answer answer = new Answer();
			new FindIssuesByComicCommand(reader(), 11, ++n, 3, answer).execute();
			issues.addAll(ivs = issues(answer));
		} while (!ivs.isEmpty());
		assertEquals(4, issues.size());
		assertEquals(11004, issues.get(3).id);
		assertEquals("Northlight Comics", issues.get(3).publisher.name);

		Answer publishers = new Answer();
		new FindPublishersCommand(reader(), publishers).execute();
		JsonParser jp = (JsonParser) ((Object[]) publishers.get())[0];
		// Steps onto the array start so that the loop below begins at the first publisher.
		jp.nextToken();
		List<Publisher> pubs = new ArrayList<Publisher>();
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			pubs.add(JsonParserUtil.parsePublisher(jp));
		}
		assertEquals(3, pubs.size());
		assertEquals(true, pubs.get(2).creatorOwned);
		Answer ofPublisher = new Answer();
		// Uses the id of the third, creator-owned publisher; its comics stream back as titles, so
		// the titles helper reads them.
		new FindComicsByPublisherCommand(reader(), pubs.get(2).id, 1, 10, ofPublisher).execute();
		assertEquals(2, titles(ofPublisher).size());

		Answer free = new Answer();
		new GetFreeComicsCommand(reader(), 1, 10, free).execute();
		List<IssueVariation> freeOnes = issues(free);
		assertEquals(2, freeOnes.size());
		assertEquals(0f, freeOnes.get(0).cost, 0f);
		Answer pastTheEnd = new Answer();
		// A page past the end of the free comics comes back as an empty Data array, not as a
		// failure.
		new GetFreeComicsCommand(reader(), 2, 10, pastTheEnd).execute();
		assertEquals(0, issues(pastTheEnd).size());

		Answer search = new Answer();
		new SearchInStoreCommand(reader(), 1, 10, "night watch", search).execute();
		ArrayList<Title> found = search.get();
		assertEquals(1, found.size());
		// A search result's publisher is a plain name string, while an IssueVariation holds a
		// publisher object with a name.
		assertEquals("Northlight Comics", found.get(0).publisher);
		Answer none = new Answer();
		new SearchInStoreCommand(reader(), 2, 10, "night watch", none).execute();
		assertEquals(0, ((ArrayList<?>) none.get()).size());
	}

	@Test
	public void findAComicForAUserAlsoInJson() throws Exception {
		// A negative epoch value checks that release times before 1970 keep their exact
		// millisecond value through the conversion to a Date.
		backend.data.issues.get(20002).released = -31536000000L; // a reprint dated 1 January 1969
		Answer answer = new Answer();
		new FindComicByIdCommand(reader(), 20002, answer).execute();
		IssueVariation iv = answer.get();
		assertEquals("Paper Lanterns #2", iv.coverDescription);
		assertEquals(0.99f, iv.cost, 0.001f);
		assertEquals(-31536000000L, iv.releaseDate.getTime());
		assertEquals("Tin Roof Press", iv.publisher.name);

		Answer json = new Answer();
		new FindComicInJSONByIdCommand(reader(), 20002, json).execute();
		// The JSON variant returns the raw array, whose first object carries the id under the
		// "IssueVariationId" key.
		assertEquals(20002, ((JSONArray) json.get()).getJSONObject(0).getInt("IssueVariationId"));

		// RestHelper's device is a static setting that later requests share. It is set back to
		// Android before the assertion, so a failing check does not leave the tablet device in
		// place for other tests.
		RestHelper.setDevice(Device.AndroidTablet);
		Answer asTablet = new Answer();
		new FindComicInJSONByIdCommand(reader(), 20002, asTablet).execute();
		asTablet.get();
		RestHelper.setDevice(Device.Android);
		// The request's query starts with the apikey of the device that was in effect when it was
		// sent.
		assertTrue(asTablet.getRequest().getURI().getQuery().startsWith("apikey=" + Device.AndroidTablet.valueOf()));

		Answer unknown = new Answer();
		new FindComicByIdCommand(reader(), 99999, unknown).execute();
		// An unknown id gives a null answer instead of an error.
		assertNull(unknown.get());
	}

	@Test
	public void topComicsAllComicsAndFriendsPurchases() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com");
		Data.User collector = backend.data.userByEmail("collector@example.com");
		reader.friends.add(collector.id);
		collector.friends.add(reader.id);
		// The collector now owns 10002, which the seeded data also has as owned by others, and
		// 11001. The friend and top lists below depend on this.
		backend.data.acquire(collector, List.of(10002, 11001));

		Answer top = new Answer();
		new FindTopComicsCommand(reader.id, false, 2, 1, top).execute();
		ComicsListPaged paid = top.get();
		assertEquals(10002, paid.comics[0].id); // owned by both
		assertEquals(2, paid.comics.length);

		Answer all = new Answer();
		new GetAllComicsCommand(reader.id, 1, 5, all).execute();
		ArrayList<IssueVariation> comics = all.get();
		assertEquals("A Quiet Orbit #1", comics.get(0).coverDescription);
		assertEquals(5, comics.size());

		Answer friends = new Answer();
		new FindFriendsPurchasesCommand(reader.id, friends).execute();
		ArrayList<FriendsPurchaseItem> bought = friends.get();
		// Both of the collector's purchases appear; purchasedBy joins first and last name.
		assertEquals(2, bought.size());
		assertEquals("Cal Collector", bought.get(0).purchasedBy);
		assertEquals(11001, bought.get(1).issueVariationId);

		Answer front = new Answer();
		new GetFrontStoreCommand(reader.id, front).execute();
		HashMap<String, ArrayList<LightIssueVariation>> store = front.get();
		// 10002 leads both the friends' and the top sections of the front store once the collector
		// owns it.
		assertEquals(10002, store.get(StoreRepository.KEY_FRIEND_COMICS).get(0).id);
		assertEquals(10002, store.get(StoreRepository.KEY_TOP_COMICS).get(0).id);
	}
}
