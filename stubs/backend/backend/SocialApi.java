package backend;

import backend.Backend.Reply;
import backend.Data.User;

import java.util.Map;

/**
 * The backend's sign-in callbacks: the OpenID return address (Google and Google Apps) and the
 * Facebook callback. Each finds or creates the user of the provider's identity and sends the app to
 * its callback scheme with userId and newUser, or with an error.
 */
public class SocialApi {

	private static final String AX = "http://openid.net/srv/ax/1.0";

	static void register(Backend b) {
		final Data data = b.data;

		b.on("GET", "/openid\\.aspx", r -> {
			if (!"id_res".equals(r.q("openid.mode")) || r.q("openid.claimed_id") == null) {
				return back(r, "error=" + SignInProviders.enc("Signing in with Google was cancelled"));
			}
			String email = "", first = "", last = "";
			for (Map.Entry<String, String> ns : r.query.entrySet()) {
				if (AX.equals(ns.getValue()) && ns.getKey().startsWith("openid.ns.")) {
					String alias = ns.getKey().substring("openid.ns.".length());
					for (Map.Entry<String, String> t : r.query.entrySet()) {
						String prefix = "openid." + alias + ".type.";
						if (t.getKey().startsWith(prefix)) {
							String value = r.q("openid." + alias + ".value." + t.getKey().substring(prefix.length()));
							if (t.getValue().endsWith("/contact/email")) email = value;
							if (t.getValue().endsWith("/namePerson/first")) first = value;
							if (t.getValue().endsWith("/namePerson/last")) last = value;
						}
					}
				}
			}
			return signIn(data, r, "6", r.q("openid.claimed_id"), email, first, last);
		});

		b.on("GET", "/login/facebook/callback", r -> {
			String[] who = r.q("code") == null ? null : SignInProviders.codes.remove(r.q("code"));
			if (who == null) {
				return back(r, "error=" + SignInProviders.enc("Signing in with Facebook failed"));
			}
			return signIn(data, r, "1", who[0], who[3], who[1], who[2]);
		});
	}

	/** Finds the user by the identity, else by e-mail (then links the identity), else creates one. */
	private static Reply signIn(Data data, Backend.Request r, String type, String identifier, String email,
			String first, String last) throws Exception {
		User user = data.userByIdentity(type, identifier);
		boolean created = false;
		if (user == null && email != null && !email.isEmpty()) {
			user = data.userByEmail(email);
		}
		if (user == null) {
			user = data.addUser(email == null ? "" : email, "", first, last);
			created = true;
		}
		user.identities.put(type, identifier);
		user.lastLogin = System.currentTimeMillis();
		return back(r, "userId=" + user.id + "&newUser=" + (created ? 1 : 0));
	}

	private static Reply back(Backend.Request r, String query) {
		return Reply.redirect(r.q("callback") + "://callback?" + query);
	}
}
