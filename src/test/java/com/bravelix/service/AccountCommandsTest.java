/*
 * Runs the service's user commands against the test backend. Each command gets an Answer to
 * receive its result; get() yields that result as whatever type the caller assigns or casts it to,
 * and fault marks a failed call. The tests look users up by id, email, device id and social id,
 * create a shell account by device id and merge it into a full account, and update a device id and
 * the avatar pictures, reading or changing the backend's fixture data directly to set up and
 * verify each step.
 */
package com.bravelix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelix.BackendTestCase;
import com.bravelix.model.ResponseStatus;
import com.bravelix.model.community.ClientUser;
import com.bravelix.model.community.ProviderType;
import com.bravelix.service.command.user.CreateShellAccountCommand;
import com.bravelix.service.command.user.FindUserByDeviceIdCommand;
import com.bravelix.service.command.user.FindUserByEmailCommand;
import com.bravelix.service.command.user.FindUserByIdCommand;
import com.bravelix.service.command.user.FindUserBySocialIdCommand;
import com.bravelix.service.command.user.GetUserCollectionCount;
import com.bravelix.service.command.user.MergeAccountCommand;
import com.bravelix.service.command.user.UpdateUserAccountDeviceIdCommand;
import com.bravelix.service.command.user.UpdateUserPicCommand;

import org.junit.Test;

import backend.Data;

public class AccountCommandsTest extends BackendTestCase {

	@Test
	public void findAUserByIdEmailDeviceAndSocialId() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com");
		// Adds a Facebook identity to the fixture user, so the social-id lookup has something to
		// find.
		reader.identities.put(ProviderType.Facebook.toString(), "fb-77");

		Answer byId = new Answer();
		new FindUserByIdCommand(reader.id, byId).execute();
		ClientUser user = byId.get();
		assertEquals("Ann", user.firstname);
		assertEquals("Leeds", user.location);

		Answer byEmail = new Answer();
		// The email is given with different letter case and must still match.
		new FindUserByEmailCommand("READER@example.com", byEmail).execute();
		assertEquals(reader.id, ((ClientUser) byEmail.get()).id);

		Answer bySocial = new Answer();
		new FindUserBySocialIdCommand("fb-77", ProviderType.Facebook.toString(), bySocial).execute();
		assertEquals(reader.id, ((ClientUser) bySocial.get()).id);

		Answer unknownDevice = new Answer();
		new FindUserByDeviceIdCommand("no-such-device", unknownDevice).execute();
		assertNull(unknownDevice.get());
		// An unknown device yields a null user without a fault, so "no such user" is told apart
		// from a failed call.
		assertFalse(unknownDevice.fault);
	}

	@Test
	public void aShellAccountByDeviceIdMergesIntoAFullAccount() throws Exception {
		Answer shell = new Answer();
		new CreateShellAccountCommand("device-1", shell).execute();
		ResponseStatus created = shell.get();
		assertTrue(created.isSuccess);
		// The new shell account's id comes back as text in the status data.
		int shellId = Integer.parseInt(created.data);
		// Gives the shell account an owned comic, so the merge's effect on the collection can be
		// counted.
		backend.data.users.get(shellId).owned.add(30001);

		Answer byDevice = new Answer();
		new FindUserByDeviceIdCommand("device-1", byDevice).execute();
		assertEquals(shellId, ((ClientUser) byDevice.get()).id);

		Data.User reader = backend.data.userByEmail("reader@example.com");
		Answer merge = new Answer();
		new MergeAccountCommand(reader.id, shellId, merge).execute();
		assertTrue(((ResponseStatus) merge.get()).isSuccess);

		Answer count = new Answer();
		new GetUserCollectionCount(reader.id, count).execute();
		// The reader's three owned comics plus the one moved over from the shell account make 4.
		assertEquals(4, (int) (Integer) count.get());
		Answer afterMerge = new Answer();
		new FindUserByDeviceIdCommand("device-1", afterMerge).execute();
		// After the merge, the shell's device id resolves to the reader.
		assertEquals(reader.id, ((ClientUser) afterMerge.get()).id);

		Answer again = new Answer();
		new MergeAccountCommand(reader.id, shellId, again).execute();
		// Merging the same shell account a second time fails.
		assertFalse(((ResponseStatus) again.get()).isSuccess);
	}

	@Test
	public void updateAUsersDeviceIdAndPicture() throws Exception {
		Data.User reader = backend.data.userByEmail("reader@example.com");
		Answer device = new Answer();
		new UpdateUserAccountDeviceIdCommand(reader.id, "device-9", device).execute();
		assertTrue(((ResponseStatus) device.get()).isSuccess);
		Answer byDevice = new Answer();
		new FindUserByDeviceIdCommand("device-9", byDevice).execute();
		assertEquals(reader.id, ((ClientUser) byDevice.get()).id);

		Answer privatePic = new Answer();
		new UpdateUserPicCommand(reader.id, "http://pics/1.png", true, privatePic).execute();
		privatePic.get();
		assertEquals("http://pics/1.png", reader.avatarFriend);
		// With the flag true, only the friend avatar changes and the public one stays empty.
		assertEquals("", reader.avatarPublic);
		Answer publicPic = new Answer();
		new UpdateUserPicCommand(reader.id, "http://pics/2.png", false, publicPic).execute();
		publicPic.get();
		Answer byId = new Answer();
		new FindUserByIdCommand(reader.id, byId).execute();
		ClientUser user = byId.get();
		// With the flag false, the picture replaces both the friend and the public avatar.
		assertEquals("http://pics/2.png", user.avatarFriend);
		assertEquals("http://pics/2.png", user.avatarPublic);
	}
}
