/*
 * Checks the friend commands through what a user's profile, friend list and public stream show.
 * Users are looked up fresh from backend.data by email. Their friends and requests lists are
 * edited directly to set up a state, or changed through the request, accept and delete commands.
 * Profile counts and friend lists are then read back through their own commands.
 */
package com.bravelix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelix.BackendTestCase;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.ActivityType;
import com.bravelix.model.community.ClientUser;
import com.bravelix.model.community.Friend;
import com.bravelix.service.command.activity.FindPublicStreamGroupedCommand;
import com.bravelix.service.command.user.AcceptFriendCommand;
import com.bravelix.service.command.user.DeleteFriendCommand;
import com.bravelix.service.command.user.FindUserByIdCommand;
import com.bravelix.service.command.user.FindUsersFriendsCommand;
import com.bravelix.service.command.user.RequestFriendCommand;

import java.util.List;

import org.junit.Test;

import backend.Data;

public class FriendCommandsTest extends BackendTestCase {

	/**
	 * Returns the backend's own user record, so edits to its lists change what the commands later
	 * report.
	 */
	private Data.User reader() {
		return backend.data.userByEmail("reader@example.com");
	}

	private Data.User collector() {
		return backend.data.userByEmail("collector@example.com");
	}

	private ClientUser user(int id) throws Exception {
		Answer answer = new Answer();
		new FindUserByIdCommand(id, answer).execute();
		return answer.get();
	}

	private Friend[] friends(int id) throws Exception {
		Answer answer = new Answer();
		new FindUsersFriendsCommand(id, answer).execute();
		return answer.get();
	}

	private List<ActivityGrouped> stream(int userId) throws Exception {
		Answer answer = new Answer();
		new FindPublicStreamGroupedCommand(userId, 10, 1, answer).execute();
		return answer.get();
	}

	@Test
	public void aUsersProfileShowsTheirFriendsAndRequests() throws Exception {
		Data.User reader = reader(), collector = collector();
		// One two-way friendship plus one pending request from a user created here gives the
		// profile a count of 1 for each.
		reader.friends.add(collector.id);
		collector.friends.add(reader.id);
		reader.requests.add(backend.data.addUser("new@example.com", "secret", "Nia", "New").id);

		ClientUser profile = user(reader.id);
		assertEquals(1, profile.numFriends);
		assertEquals(1, profile.numFriendRequests);
		Friend[] friends = friends(reader.id);
		assertEquals(1, friends.length);
		assertEquals(collector.id, friends[0].userId);
		assertEquals("Cal", friends[0].firstname);
		// Friend entries carry profile data from the seeded user, such as the first name and the
		// location.
		assertEquals("York", friends[0].location);
		assertTrue(friends[0].approved);
	}

	@Test
	public void requestAcceptAndDeleteAFriend() throws Exception {
		int reader = reader().id, collector = collector().id;
		Answer request = new Answer();
		// The request goes from the reader to the collector, so it is counted on the collector's
		// profile.
		new RequestFriendCommand(reader, collector, request).execute();
		assertTrue(((ResponseStatus) request.get()).isSuccess);
		assertEquals(1, user(collector).numFriendRequests);

		Answer accept = new Answer();
		// The collector accepts, which is why the ids come in the reverse order of the request.
		new AcceptFriendCommand(collector, reader, accept).execute();
		assertTrue(((ResponseStatus) accept.get()).isSuccess);
		assertEquals(collector, friends(reader)[0].userId);
		assertEquals(reader, friends(collector)[0].userId);
		// Accepting removes the pending request and puts each user on the other's friend list.
		assertEquals(0, user(collector).numFriendRequests);
		// The new-friendship group belongs to the accepting user (the collector) and lists the
		// reader ("Ann") among its friends.
		ActivityGrouped made = stream(reader).get(0);
		assertEquals(ActivityType.NEW_FRIENDSHIP, made.type);
		assertEquals(collector, made.userId);
		assertEquals("Ann", made.friends.get(0).firstname);

		Answer delete = new Answer();
		// Deleting from either side empties both lists and also removes the friendship activity
		// from the stream.
		new DeleteFriendCommand(reader, collector, delete).execute();
		assertTrue(((ResponseStatus) delete.get()).isSuccess);
		assertEquals(0, friends(reader).length);
		assertEquals(0, friends(collector).length);
		assertTrue(stream(reader).isEmpty());
	}
}
