/*
 * Checks the review and in-panel comment commands of a comic. A review is written, read back field
 * by field, and then found as the newest group of the public stream. The comment commands fetch
 * all comments of a comic and the comments of one page of it, and the test inspects the request
 * each one sent.
 */
package com.bravelix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravelix.BackendTestCase;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.comic.InPanelComment;
import com.bravelix.model.comic.Review;
import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.ActivityType;
import com.bravelix.service.command.activity.FindPublicStreamGroupedCommand;
import com.bravelix.service.command.comic.FindCommentsForComicAndPageCommand;
import com.bravelix.service.command.comic.FindCommentsForComicCommand;
import com.bravelix.service.command.comic.FindUserReviewCommand;
import com.bravelix.service.command.comic.ReviewComicCommand;

import java.util.List;

import org.junit.Test;

public class ComicCommunityCommandsTest extends BackendTestCase {

	@Test
	public void reviewAComicAndReadTheReviewBack() throws Exception {
		int reader = backend.data.userByEmail("reader@example.com").id;
		Answer review = new Answer();
		// The ratings come back below as overall 4, story 3, art 5 and cover 2. The mixed Latin
		// and Cyrillic text checks that non-ASCII comments survive the round trip.
		new ReviewComicCommand(reader, 10001, 4, 3, 5, 2, "Quiet and good. Тихо и хорошо.", review).execute();
		// The cast gives get() a concrete type so that isSuccess can be read.
		assertTrue(((ResponseStatus) review.get()).isSuccess);

		Answer found = new Answer();
		new FindUserReviewCommand(reader, 10001, found).execute();
		Review[] reviews = found.get();
		assertEquals(1, reviews.length);
		Review mine = reviews[0];
		assertEquals(10001, mine.ivId);
		assertEquals(reader, mine.userId);
		assertEquals(4, mine.overall);
		assertEquals(3, mine.story);
		assertEquals(5, mine.art);
		assertEquals(2, mine.cover);
		assertEquals("Quiet and good. Тихо и хорошо.", mine.comments);

		Answer stream = new Answer();
		new FindPublicStreamGroupedCommand(reader, 10, 1, stream).execute();
		List<ActivityGrouped> groups = stream.get();
		// The review just written is the newest activity, so it heads the stream.
		ActivityGrouped reviewed = groups.get(0);
		assertEquals(ActivityType.REVIEW_ISSUE, reviewed.type);
		// The group's issue carries the review's overall rating as a float; a delta of 0 asks for
		// an exact match.
		assertEquals(4f, reviewed.issueVariations.get(0).overallRating, 0f);
	}

	@Test
	public void readTheInPanelCommentsOfAComicAndOfOnePage() throws Exception {
		int reader = backend.data.userByEmail("reader@example.com").id;
		Answer all = new Answer();
		new FindCommentsForComicCommand(reader, 10001, all).execute();
		assertEquals(3, ((InPanelComment[]) all.get()).length);
		// getRequest exposes the request the command sent, so the test can check its URI path.
		assertEquals("/Rest.svc/IssuePanelComments/10001/Comments", all.getRequest().getURI().getPath());

		Answer onPage = new Answer();
		new FindCommentsForComicAndPageCommand(reader, 10001, 2, onPage).execute();
		InPanelComment[] comments = onPage.get();
		assertEquals(2, comments.length);
		// The per-page request goes to the same path as the whole-comic one, so the page number is
		// not part of the path.
		assertEquals("/Rest.svc/IssuePanelComments/10001/Comments", onPage.getRequest().getURI().getPath());
		InPanelComment first = comments[0];
		assertEquals(2, first.pageNo);
		assertEquals(reader, first.userId);
		assertEquals("Ann", first.username);
		assertEquals("40,80", first.coordinate);
		assertEquals("He nods off right here.", first.comment);
		assertNotNull(first.date);
		// Two of the comic's three comments are on page 2, and both come back.
		assertEquals(2, comments[1].pageNo);
	}
}
