package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the backend replacement holds: the seed catalogue (publishers, titles and their issue
 * variations, read from catalogue.json) and the users with their identities and collections, in
 * memory. Each title's issue variations are made from its entry: ids titleId * 1000 + number,
 * weekly releases from its first release, the first "free" issues at no cost.
 */
public class Data {

	public static class Publisher {
		public int id;
		public String name, logo;
		public boolean creatorOwned, independent, exclusive;
		public List<Title> titles = new ArrayList<Title>();
	}

	public static class Creative {
		public int id, type;
		public String forename, surname, role;
	}

	public static class Title {
		public int id;
		public String name, blurb;
		public Publisher publisher;
		public List<Creative> creatives = new ArrayList<Creative>();
		public List<Issue> issues = new ArrayList<Issue>();
	}

	/** An issue variation: the unit that is sold, owned and read. */
	public static class Issue {
		public int id, issueId, number, pages;
		public Title title;
		public float cost;
		public long released;
		public String coverDescription, blurb;
	}

	public static class User {
		public int id;
		public String email = "", password = "", forename = "", surname = "";
		public String avatarFriend = "", avatarPublic = "", location = "", aboutMe = "", bio = "";
		public long signedUp = System.currentTimeMillis(), lastLogin = System.currentTimeMillis();
		public boolean shell;
		/** provider type code ("1" Facebook, "6" Google, "8" Android device ...) to identifier */
		public Map<String, String> identities = new LinkedHashMap<String, String>();
		/** owned issue variation ids, in the order acquired */
		public LinkedHashSet<Integer> owned = new LinkedHashSet<Integer>();
		/** ids of the users this user is friends with (approved, both ways) */
		public LinkedHashSet<Integer> friends = new LinkedHashSet<Integer>();
		/** ids of the users who asked this user to be friends and have no answer yet */
		public LinkedHashSet<Integer> requests = new LinkedHashSet<Integer>();
		/** the stored payment card, in the shape the app reads (number masked), or null */
		public JSONObject card;
	}

	/** Something a user did, in the order done: the source of the activity streams. */
	public static class Event {
		public int id, userId, type, otherUserId, page, duration;
		/** Device code of where it was done: 5 Android, this app */
		public int device = 5;
		/** ActivityType codes: 1 purchase, 3 start reading, 4 end reading, 6 read complete, 10 review, 11 new friendship */
		public List<Integer> ivIds = new ArrayList<Integer>();
		public long date = System.currentTimeMillis();
		public String details = "";
	}

	/** A user's ratings and review of an issue variation: at most one per user and issue variation. */
	public static class Review {
		public int id, userId, ivId, overall, story, art, cover;
		public String text;
		public long date = System.currentTimeMillis();
	}

	/** A comment a user left on a spot ("x,y") of one page of an issue. */
	public static class Comment {
		public int id, userId, issueId, page;
		public String coordinate, text;
		public long date;
	}

	public final Backend backend;
	public final JSONObject catalogue;
	public final Map<Integer, Publisher> publishers = new LinkedHashMap<Integer, Publisher>();
	public final Map<Integer, Title> titles = new LinkedHashMap<Integer, Title>();
	public final Map<Integer, Issue> issues = new LinkedHashMap<Integer, Issue>();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final List<Event> events = new ArrayList<Event>();
	public final List<Review> reviews = new ArrayList<Review>();
	public final List<Comment> comments = new ArrayList<Comment>();
	private int nextUserId = 1, lastEventId;

	public Data(Backend backend) {
		this.backend = backend;
		try {
			String file = System.getProperty("bravelix.catalogue", "stubs/backend/catalogue.json");
			catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			load();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the seed catalogue", e);
		}
	}

	private void load() throws Exception {
		JSONArray pubs = catalogue.getJSONArray("publishers");
		for (int i = 0; i < pubs.length(); i++) {
			JSONObject p = pubs.getJSONObject(i);
			Publisher pub = new Publisher();
			pub.id = p.getInt("id");
			pub.name = p.getString("name");
			pub.logo = "/comics-web/logos/" + pub.id + ".png";
			pub.creatorOwned = p.optBoolean("creatorOwned");
			pub.independent = p.optBoolean("independent");
			pub.exclusive = p.optBoolean("exclusive");
			publishers.put(pub.id, pub);
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray ts = catalogue.getJSONArray("titles");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject t = ts.getJSONObject(i);
			Title title = new Title();
			title.id = t.getInt("id");
			title.name = t.getString("name");
			title.blurb = t.getString("blurb");
			title.publisher = publishers.get(t.getInt("publisher"));
			title.publisher.titles.add(title);
			JSONArray cs = t.getJSONArray("creatives");
			for (int j = 0; j < cs.length(); j++) {
				JSONObject c = cs.getJSONObject(j);
				Creative creative = new Creative();
				creative.id = c.getInt("id");
				creative.forename = c.getString("forename");
				creative.surname = c.getString("surname");
				creative.role = c.getString("role");
				creative.type = j + 1;
				title.creatives.add(creative);
			}
			long first = day.parse(t.getString("firstRelease")).getTime();
			for (int n = 1; n <= t.getInt("issues"); n++) {
				Issue iv = new Issue();
				iv.id = title.id * 1000 + n;
				iv.issueId = iv.id;
				iv.number = n;
				iv.title = title;
				iv.pages = t.getInt("pages");
				iv.cost = n <= t.optInt("free") ? 0 : (float) t.getDouble("cost");
				iv.released = first + (n - 1) * 7L * 24 * 3600 * 1000;
				iv.coverDescription = title.name + " #" + n;
				iv.blurb = title.blurb + " Issue " + n + ".";
				title.issues.add(iv);
				issues.put(iv.id, iv);
			}
			titles.put(title.id, title);
		}
		JSONArray us = catalogue.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			User user = addUser(u.getString("email"), u.getString("password"), u.getString("forename"), u.getString("surname"));
			user.location = u.optString("location");
			JSONArray owns = u.getJSONArray("owns");
			for (int j = 0; j < owns.length(); j++) {
				user.owned.add(owns.getInt(j));
			}
			JSONArray ownsTitles = u.optJSONArray("ownsTitles");
			for (int j = 0; ownsTitles != null && j < ownsTitles.length(); j++) {
				for (Issue iv : titles.get(ownsTitles.getInt(j)).issues) {
					user.owned.add(iv.id);
				}
			}
		}
		JSONArray cms = catalogue.optJSONArray("comments");
		for (int i = 0; cms != null && i < cms.length(); i++) {
			JSONObject c = cms.getJSONObject(i);
			Comment comment = new Comment();
			comment.id = i + 1;
			comment.userId = userByEmail(c.getString("user")).id;
			comment.issueId = issues.get(c.getInt("issue")).issueId;
			comment.page = c.getInt("page");
			comment.coordinate = c.getString("at");
			comment.text = c.getString("text");
			comment.date = day.parse(c.getString("date")).getTime();
			comments.add(comment);
		}
	}

	public User addUser(String email, String password, String forename, String surname) {
		User user = new User();
		user.id = nextUserId++;
		user.email = email;
		user.password = password;
		user.forename = forename;
		user.surname = surname;
		users.put(user.id, user);
		return user;
	}

	/** Records what a user did and returns it, for the caller to fill in. */
	public Event event(User user, int type) {
		Event e = new Event();
		e.id = ++lastEventId;
		e.userId = user.id;
		e.type = type;
		events.add(e);
		return e;
	}

	/** Adds issue variations to a user's collection, as one purchase event of those not owned yet. */
	public void acquire(User user, List<Integer> ivIds) {
		Event e = event(user, 1);
		for (int id : ivIds) {
			if (user.owned.add(id)) {
				e.ivIds.add(id);
			}
		}
		if (e.ivIds.isEmpty()) {
			events.remove(e);
		}
	}

	/** The user's review of an issue variation, or null. */
	public Review review(int userId, int ivId) {
		for (Review r : reviews) {
			if (r.userId == userId && r.ivId == ivId) {
				return r;
			}
		}
		return null;
	}

	/** The averages of an issue variation's ratings: overall, art, story and cover; 0 with no reviews. */
	public float[] ratings(Issue iv) {
		float[] sum = new float[4];
		int n = 0;
		for (Review r : reviews) {
			if (r.ivId == iv.id) {
				sum[0] += r.overall;
				sum[1] += r.art;
				sum[2] += r.story;
				sum[3] += r.cover;
				n++;
			}
		}
		for (int i = 0; n > 0 && i < 4; i++) {
			sum[i] /= n;
		}
		return sum;
	}

	/** The e-mail is matched ignoring case and spaces, as the app sends it without spaces. */
	public User userByEmail(String email) {
		String key = email.replace(" ", "");
		for (User user : users.values()) {
			if (!user.shell && user.email.replace(" ", "").equalsIgnoreCase(key)) {
				return user;
			}
		}
		return null;
	}

	public User userByIdentity(String providerType, String identifier) {
		for (User user : users.values()) {
			if (identifier.equals(user.identities.get(providerType))) {
				return user;
			}
		}
		return null;
	}

	/** The issue variations a user owns, in the order acquired; none for an unknown user. */
	public List<Issue> collection(User user) {
		List<Issue> result = new ArrayList<Issue>();
		for (int id : user == null ? new LinkedHashSet<Integer>() : user.owned) {
			result.add(issues.get(id));
		}
		return result;
	}

	/** One 1-based page of a list; past the end it is empty. */
	public static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}
}
