package backend;

import backend.Backend.Reply;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in of the sign-in providers' pages (Google's OpenID 2.0 endpoint, a Google Apps
 * domain's endpoint and Facebook's OAuth dialog), which can't be had here. Each signs in one local
 * identity without asking and redirects to the return address the app gave, as the provider would.
 */
public class SignInProviders {

	private static final String AX = "http://openid.net/srv/ax/1.0";

	/** The local Facebook identity: id, first name, last name, e-mail. */
	public static final String[] FACEBOOK_USER = {"100001", "Finn", "Faceby", "finn@example.com"};

	/** Codes given out by the Facebook dialog, to the identity they stand for. */
	static final Map<String, String[]> codes = new HashMap<String, String[]>();

	static void register(Backend b) {
		b.on("GET", "/accounts/o8/ud", r -> openId(b, r, "local-user", "gina@example.com", "Gina", "Green"));
		b.on("GET", "/a/([^/]+)/o8/ud", r -> openId(b, r, r.groups[1] + "/local-user", "local.user@" + r.groups[1], "Local", "User"));
		b.on("GET", "/dialog/oauth", r -> {
			String code = "code" + (codes.size() + 1);
			codes.put(code, FACEBOOK_USER);
			return Reply.redirect(r.q("redirect_uri") + "&code=" + code);
		});
	}

	/** Answers the attributes the request asked for under its own alias, as OpenID attribute exchange does. */
	private static Reply openId(Backend b, Backend.Request r, String id, String email, String first, String last) throws Exception {
		Map<String, String> known = new HashMap<String, String>();
		known.put("http://axschema.org/contact/email", email);
		known.put("http://axschema.org/namePerson/first", first);
		known.put("http://axschema.org/namePerson/last", last);
		StringBuilder back = new StringBuilder(r.q("openid.return_to"));
		// Only mode, claimed_id and the requested attribute-exchange fields come back here; a real
		// OpenID 2.0 positive assertion also carries openid.ns, op_endpoint, identity, return_to,
		// response_nonce, assoc_handle, signed and sig, which a relying party checks.
		back.append("&openid.mode=id_res&openid.claimed_id=").append(enc(b.url() + "/openid/" + id));
		for (Map.Entry<String, String> p : r.query.entrySet()) {
			if (AX.equals(p.getValue()) && p.getKey().startsWith("openid.ns.")) {
				String alias = p.getKey().substring("openid.ns.".length());
				back.append("&").append(p.getKey()).append("=").append(enc(AX));
				for (Map.Entry<String, String> t : r.query.entrySet()) {
					String prefix = "openid." + alias + ".type.";
					if (t.getKey().startsWith(prefix) && known.containsKey(t.getValue())) {
						String key = t.getKey().substring(prefix.length());
						back.append("&").append(t.getKey()).append("=").append(enc(t.getValue()));
						back.append("&openid.").append(alias).append(".value.").append(key).append("=").append(enc(known.get(t.getValue())));
					}
				}
			}
		}
		return Reply.redirect(back.toString());
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
