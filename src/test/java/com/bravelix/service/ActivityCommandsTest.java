/*
 * Runs the activity stream commands against the test backend and checks what comes back. Each test
 * seeds users, friendships and acquisitions straight into backend.data, runs a command with a
 * fresh Answer, and reads the decoded result through Answer.get(). The grouped commands yield
 * ActivityGrouped lists that pack one user's related events together. The flat commands yield
 * ActivityModel arrays cut off at a given date. Both kinds list the newest entries first.
 */
package com.bravelix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.BackendTestCase;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.ActivityModel;
import com.bravelix.model.community.ActivityType;
import com.bravelix.model.community.Device;
import com.bravelix.service.command.activity.FindFriendStreamGroupedCommand;
import com.bravelix.service.command.activity.FindFriendsStreamCommand;
import com.bravelix.service.command.activity.FindPublicStreamCommand;
import com.bravelix.service.command.activity.FindPublicStreamGroupedCommand;
import com.bravelix.service.command.activity.ReadCompleteCommand;
import com.bravelix.service.command.activity.StartReadingCommand;
import com.bravelix.service.command.activity.StopReadingCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import backend.Data;

public class ActivityCommandsTest extends BackendTestCase {

	/**
	 * 86,400,000 milliseconds; the long literal keeps it in the same type as the epoch-millisecond
	 * dates it is subtracted from.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Set by friendsWhoBuy or by the test itself; publicPage reads reader, so one of them must run
	 * first.
	 */
	private Data.User reader, collector;

	/** The reader and the collector become friends, then the collector buys two comics and the reader one. */
	private void friendsWhoBuy() {
		reader = backend.data.userByEmail("reader@example.com");
		collector = backend.data.userByEmail("collector@example.com");
		// Friendship is stored on both users; the friends' stream and the public stream both rely
		// on the pair.
		reader.friends.add(collector.id);
		collector.friends.add(reader.id);
		// Three acquisitions in this order: 11001, then 11002 for the collector, then 20002 for
		// the reader; the tests read the streams newest first against this order.
		backend.data.acquire(collector, List.of(11001));
		backend.data.acquire(collector, List.of(11002));
		backend.data.acquire(reader, List.of(20002));
	}

	/**
	 * One page of the grouped public stream as the reader sees it; page numbers start at 1.
	 */
	private List<ActivityGrouped> publicPage(int pageSize, int page) throws Exception {
		Answer answer = new Answer();
		new FindPublicStreamGroupedCommand(reader.id, pageSize, page, answer).execute();
		return answer.get();
	}

	private static List<String> names(ActivityGrouped group) {
		List<String> names = new ArrayList<String>();
		// Cover descriptions in the group's own order, which is the newest issue first.
		for (IssueVariation iv : group.issueVariations) {
			names.add(iv.coverDescription);
		}
		return names;
	}

	@Test
	public void theGroupedStreamsOfFriendsAndOfEveryoneComePageByPage() throws Exception {
		friendsWhoBuy();
		Answer friends = new Answer();
		new FindFriendStreamGroupedCommand(reader.id, 10, 1, friends).execute();
		List<ActivityGrouped> stream = friends.get();
		// The reader's own purchase is left out of the friends' stream, and the collector's two
		// purchases come back as a single group.
		assertEquals(1, stream.size());
		ActivityGrouped bought = stream.get(0);
		assertEquals(ActivityType.PURCHASE, bought.type);
		assertEquals(collector.id, bought.userId);
		assertEquals("Cal", bought.firstname);
		assertEquals(Device.Android, bought.device);
		assertTrue(bought.timeStamp.length() > 0);
		assertEquals(List.of("Skyline Couriers #2", "Skyline Couriers #1"), names(bought));
		assertEquals("Northlight Comics", bought.issueVariations.get(0).publisher.name);

		// With pages of one group, page 1 holds the reader's later purchase and page 2 the
		// collector's group; page 3 is empty, so the public stream has exactly two groups.
		List<ActivityGrouped> first = publicPage(1, 1), second = publicPage(1, 2);
		assertEquals(reader.id, first.get(0).userId);
		assertEquals(List.of("Paper Lanterns #2"), names(first.get(0)));
		assertEquals(bought.groupId, second.get(0).groupId);
		assertTrue(publicPage(1, 3).isEmpty());
	}

	@Test
	public void theFlatStreamsHoldWhatWasDoneUpToADate() throws Exception {
		friendsWhoBuy();
		// Event 0 is the collector's first purchase (11001). Moving it two days back puts it
		// before the cutoff of one day ago, and the other two events, made just now, fall after
		// it.
		backend.data.events.get(0).date -= 2 * DAY;

		Answer asOfYesterday = new Answer();
		new FindPublicStreamCommand(reader.id, 10, 1, new Date(System.currentTimeMillis() - DAY), asOfYesterday).execute();
		ActivityModel[] old = asOfYesterday.get();
		assertEquals(1, old.length);
		assertEquals(ActivityModel.purchase, old[0].type);
		assertEquals(collector.id, old[0].userId);
		assertEquals(11001, old[0].issueVariationId);
		assertEquals("Skyline Couriers #1", old[0].iv.coverDescription);

		Answer friendsNow = new Answer();
		new FindFriendsStreamCommand(reader.id, 10, 1, new Date(), friendsNow).execute();
		ActivityModel[] now = friendsNow.get();
		// Only the collector's two purchases reach the reader's friends' stream, 11002 first as
		// the newer one.
		assertEquals(2, now.length);
		assertEquals(11002, now[0].issueVariationId);
		assertEquals(11001, now[1].issueVariationId);
	}

	@Test
	public void readingReportsShowInTheStream() throws Exception {
		reader = backend.data.userByEmail("reader@example.com");
		Answer start = new Answer(), stop = new Answer(), done = new Answer();
		// The stream below lists these three reports in reverse order of the calls: complete,
		// stop, start.
		new StartReadingCommand(reader.id, 10001, 1, 1, start).execute();
		start.get();
		new StopReadingCommand(reader.id, 10001, 2, 3, 95, stop).execute();
		stop.get();
		new ReadCompleteCommand(reader.id, 10002, 3, 1, 240, done).execute();
		done.get();

		List<ActivityGrouped> stream = publicPage(10, 1);
		assertEquals(3, stream.size());
		assertEquals(ActivityType.READ_COMPLETE, stream.get(0).type);
		// Read-complete and end-reading groups carry a details text with the title in bold markup;
		// the start-reading group is checked through its issue names instead.
		assertEquals("finished reading <b>The Night Watch #2</b>", stream.get(0).details);
		assertEquals(ActivityType.END_READING, stream.get(1).type);
		assertEquals("stopped reading <b>The Night Watch #1</b>", stream.get(1).details);
		assertEquals(ActivityType.START_READING, stream.get(2).type);
		assertEquals(List.of("The Night Watch #1"), names(stream.get(2)));

		Answer flat = new Answer();
		new FindPublicStreamCommand(reader.id, 10, 1, new Date(), flat).execute();
		// The array cast is needed because an array access gives get() no target type to infer;
		// index 0 is the latest event, the read-complete report.
		ActivityModel complete = ((ActivityModel[]) flat.get())[0];
		assertEquals(240, complete.duration);
		assertEquals(3, complete.pageNumber);
		assertEquals(5, complete.deviceId);
	}
}
