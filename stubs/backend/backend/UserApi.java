package backend;

import static backend.Backend.NEW;
import static backend.Backend.OLD;

import backend.Backend.Reply;
import backend.Data.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Accounts, look-ups and the user's collection. */
public class UserApi {

	static void register(Backend b) {
		final Data data = b.data;

		b.on("POST", OLD + "Users/([^/]+)/Logon", r -> {
			User user = data.userByEmail(r.groups[1]);
			if (user == null || !user.password.equals(r.json().optString("password"))) {
				return Reply.json(Wire.status(false, "", "Your e-mail or password is wrong"));
			}
			user.lastLogin = System.currentTimeMillis();
			return Reply.json(Wire.status(true, user.id, ""));
		});

		b.on("POST", OLD + "Users/AddLowFatCountryId", r -> {
			JSONObject body = r.json();
			String email = body.optString("email");
			if (email.trim().isEmpty() || data.userByEmail(email) != null) {
				return Reply.json(Wire.status(false, "", "This e-mail is already registered"));
			}
			User user = data.addUser(email, body.optString("password"), body.optString("forename"), body.optString("surname").trim());
			return Reply.json(Wire.status(true, user.id, ""));
		});

		b.on("POST", OLD + "Users/AddShell", r -> {
			JSONObject body = r.json();
			String type = body.optString("providerTypeId"), identifier = body.optString("providerIdentifier");
			if (data.userByIdentity(type, identifier) != null) {
				return Reply.json(Wire.status(false, "", "This device already has an account"));
			}
			User user = data.addUser("", "", "", "");
			user.shell = true;
			user.identities.put(type, identifier);
			return Reply.json(Wire.status(true, user.id, ""));
		});

		b.on("GET", OLD + "Users/MergeAccounts", r -> {
			User full = data.users.get(r.qInt("bravelixUserId", 0));
			User shell = data.users.get(r.qInt("shellUserId", 0));
			if (full == null || shell == null || !shell.shell || full == shell) {
				return Reply.json(Wire.status(false, "", "No such accounts to merge"));
			}
			full.owned.addAll(shell.owned);
			full.identities.putAll(shell.identities);
			data.users.remove(shell.id);
			return Reply.json(Wire.status(true, full.id, ""));
		});

		b.on("GET", OLD + "Users/FindByProviderIdentifierOrEmail", r -> {
			User user = data.userByIdentity(r.q("providerTypeId"), r.q("providerIdentifier"));
			if (user == null) {
				user = data.userByEmail(r.q("providerIdentifier"));
			}
			return userReply(user);
		});

		b.on("GET", OLD + "Users/FindByEmail", r -> userReply(data.userByEmail(r.q("email"))));

		b.on("GET", OLD + "Users/(\\d+)", r -> userReply(data.users.get(r.group(1))));

		b.on("POST", OLD + "Users/(\\d+)", r -> {
			User user = data.users.get(r.group(1));
			if (user == null) {
				return Reply.json(Wire.status(false, "", "No such user"));
			}
			JSONObject body = r.json();
			if (body.has("providerIdentifier")) {
				user.identities.put("8", body.getString("providerIdentifier"));
			}
			user.avatarFriend = body.optString("avatarFriend", user.avatarFriend);
			user.avatarPublic = body.optString("avatarPublic", user.avatarPublic);
			return Reply.json(Wire.status(true, user.id, ""));
		});

		b.on("GET", OLD + "Users/(\\d+)/IssueVariationCount", r -> {
			User user = data.users.get(r.group(1));
			return Reply.text(String.valueOf(user == null ? 0 : user.owned.size()));
		});

		b.on("GET", NEW + "users/(\\d+)/issuevariations", r -> {
			User user = data.users.get(r.group(1));
			List<Data.Issue> owned = data.collection(user);
			if (r.q("page") != null) {
				owned = Data.page(owned, r.qInt("page", 1), r.qInt("pagesize", 100));
			}
			JSONArray list = new JSONArray();
			for (Data.Issue iv : owned) {
				list.put(Wire.iv(data, iv));
			}
			return Reply.json(new JSONObject().put("Data", list));
		});
	}

	private static Reply userReply(User user) throws Exception {
		return Reply.json(user == null ? new JSONObject() : Wire.user(user, user.friends.size(), user.requests.size()));
	}
}
