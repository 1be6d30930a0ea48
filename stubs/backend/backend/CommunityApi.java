package backend;

import static backend.Backend.OLD;

import backend.Backend.Reply;
import backend.Data.Comment;
import backend.Data.Event;
import backend.Data.Review;
import backend.Data.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Friends, the activity streams made from what users do, reviews and in-panel comments. */
public class CommunityApi {

	/** What the rows that show Details say after the user's name, by ActivityType. */
	private static final Map<Integer, String> DONE = Map.of(1, "got", 3, "started reading", 4, "stopped reading",
			6, "finished reading", 10, "reviewed", 11, "is now friends with");

	static void register(Backend b) {
		final Data data = b.data;

		b.on("GET", OLD + "Users/(\\d+)/Friends", r -> {
			User user = data.users.get(r.group(1));
			List<Integer> ids = new ArrayList<Integer>(user == null ? new LinkedHashSet<Integer>() : user.friends);
			if (r.q("page") != null) {
				ids = Data.page(ids, r.qInt("page", 1), r.qInt("pageSize", 10));
			}
			JSONArray list = new JSONArray();
			for (int id : ids) {
				User f = data.users.get(id);
				list.put(new JSONObject().put("FriendUserId", f.id).put("FriendId", friendship(data, user, f))
						.put("Avatar", f.avatarFriend).put("Forename", f.forename).put("Surname", f.surname)
						.put("Location", f.location).put("Approved", true).put("Blocked", false)
						.put("OnlyFollowing", false).put("Requested", false));
			}
			return Reply.json(list);
		});

		b.on("POST", OLD + "Friends/Request", r -> {
			JSONObject body = r.json();
			User user = data.users.get(body.optInt("userId")), asked = data.users.get(body.optInt("requestedFriendId"));
			if (user == null || asked == null || user == asked || user.friends.contains(asked.id)) {
				return Reply.json(Wire.status(false, "", "You cannot ask this user to be friends"));
			}
			asked.requests.add(user.id);
			return Reply.json(Wire.status(true, asked.id, ""));
		});

		b.on("POST", OLD + "Friends/Accept", r -> {
			JSONObject body = r.json();
			User you = data.users.get(body.optInt("you")), requestor = data.users.get(body.optInt("friendRequestor"));
			if (you == null || requestor == null || !you.requests.remove(requestor.id)) {
				return Reply.json(Wire.status(false, "", "No such friend request"));
			}
			requestor.requests.remove(you.id);
			you.friends.add(requestor.id);
			requestor.friends.add(you.id);
			data.event(you, 11).otherUserId = requestor.id;
			return Reply.json(Wire.status(true, requestor.id, ""));
		});

		b.on("POST", OLD + "Friends/Delete", r -> {
			JSONObject body = r.json();
			User user = data.users.get(body.optInt("userId")), friend = data.users.get(body.optInt("friendUserId"));
			if (user == null || friend == null || !user.friends.remove(friend.id)) {
				return Reply.json(Wire.status(false, "", "You are not friends"));
			}
			friend.friends.remove(user.id);
			data.events.removeIf(e -> friendship(e, user, friend));
			return Reply.json(Wire.status(true, friend.id, ""));
		});

		b.on("GET", OLD + "Activities/Grouped", r -> {
			List<List<Event>> groups = new ArrayList<List<Event>>();
			List<Event> group = null;
			for (Event e : stream(data, data.users.get(r.qInt("userId", 0)), "friends".equalsIgnoreCase(r.q("scope")), Long.MAX_VALUE)) {
				if (group == null || group.get(0).userId != e.userId || group.get(0).type != e.type) {
					group = new ArrayList<Event>();
					groups.add(group);
				}
				group.add(e);
			}
			JSONArray list = new JSONArray();
			for (List<Event> g : Data.page(groups, r.qInt("page", 1), r.qInt("pageSize", 10))) {
				list.put(grouped(data, g));
			}
			return Reply.json(list);
		});

		b.on("GET", OLD + "Activities/AllData", r -> {
			Calendar asOf = Calendar.getInstance();
			asOf.set(r.qInt("year", 0), r.qInt("month", 1) - 1, r.qInt("day", 1), r.qInt("hour", 0), r.qInt("minute", 0), r.qInt("seconds", 0));
			asOf.set(Calendar.MILLISECOND, 999);
			List<Event> events = stream(data, data.users.get(r.qInt("userId", 0)), "true".equals(r.q("friend")), asOf.getTimeInMillis());
			JSONArray list = new JSONArray();
			for (Event e : Data.page(events, r.qInt("page", 1), r.qInt("pageSize", 10))) {
				list.put(flat(data, e));
			}
			return Reply.json(list);
		});

		String[] reading = {"StartReading", "EndReading", "ReadComplete"};
		int[] types = {3, 4, 6};
		for (int i = 0; i < reading.length; i++) {
			final int type = types[i];
			b.on("POST", OLD + "Activities/" + reading[i], r -> {
				JSONObject body = r.json();
				User user = data.users.get(body.optInt("userId"));
				Data.Issue iv = data.issues.get(body.optInt("issueVariationId"));
				if (user == null || iv == null) {
					return Reply.json(Wire.status(false, "", "No such user or comic"));
				}
				Event e = data.event(user, type);
				e.ivIds.add(iv.id);
				e.page = body.optInt("pageNumber");
				e.duration = body.optInt("duration");
				e.device = body.optInt("deviceId", e.device);
				return Reply.json(Wire.status(true, e.id, ""));
			});
		}

		b.on("GET", OLD + "RatingReview/Find", r -> {
			List<Review> found = new ArrayList<Review>();
			Review review = data.review(r.qInt("userId", 0), r.qInt("issueVariationId", 0));
			if (review != null) {
				found.add(review);
			}
			JSONArray list = new JSONArray();
			for (Review v : Data.page(found, r.qInt("page", 1), r.qInt("pageSize", 1))) {
				list.put(new JSONObject().put("Id", v.id).put("ClientUserId", v.userId).put("IssueVariationId", v.ivId)
						.put("OverallIssue", v.overall).put("Story", v.story).put("Art", v.art).put("Cover", v.cover)
						.put("Review", v.text));
			}
			return Reply.json(list);
		});

		b.on("POST", OLD + "RatingReview/", r -> {
			JSONObject body = r.json();
			User user = data.users.get(body.optInt("userId"));
			Data.Issue iv = data.issues.get(body.optInt("issueVariationId"));
			if (user == null || iv == null) {
				return Reply.json(Wire.status(false, "", "No such user or comic"));
			}
			Review v = data.review(user.id, iv.id);
			if (v == null) {
				v = new Review();
				v.id = data.reviews.size() + 1;
				v.userId = user.id;
				v.ivId = iv.id;
				data.reviews.add(v);
			}
			v.overall = body.getInt("overall");
			v.story = body.getInt("story");
			v.art = body.getInt("art");
			v.cover = body.getInt("cover");
			v.text = body.optString("reviewText", null);
			v.date = System.currentTimeMillis();
			data.event(user, 10).ivIds.add(iv.id);
			return Reply.json(Wire.status(true, v.id, ""));
		});

		// the app asks for "IssuePanelComments/{id}/Comments"; a doubled slash is taken as well
		b.on("GET", OLD + "IssuePanelComments/+(\\d+)/Comments", r -> {
			JSONArray list = new JSONArray();
			for (Comment c : data.comments) {
				if (c.issueId == r.group(1) && (r.q("pageNo") == null || c.page == r.qInt("pageNo", 0))) {
					User u = data.users.get(c.userId);
					list.put(new JSONObject().put("IssuePanelCommentId", c.id).put("ClientUserId", u.id)
							.put("UserName", u.forename).put("Surname", u.surname).put("AvatarPublic", u.avatarPublic)
							.put("IssueId", c.issueId).put("PageNo", c.page).put("CoOrdinate", c.coordinate)
							.put("Comment", c.text).put("Date", Wire.date(c.date)));
				}
			}
			return Reply.json(list);
		});
	}

	/** Whether an event is the new friendship of the two users. */
	private static boolean friendship(Event e, User a, User b) {
		return e.type == 11 && (e.userId == a.id && e.otherUserId == b.id || e.userId == b.id && e.otherUserId == a.id);
	}

	/** The id of the new friendship event of two users, 0 for a friendship older than the events. */
	private static int friendship(Data data, User a, User b) {
		for (Event e : data.events) {
			if (friendship(e, a, b)) {
				return e.id;
			}
		}
		return 0;
	}

	/** What users did up to a time, newest first: everyone's, or only that of the user's friends. */
	private static List<Event> stream(Data data, User user, boolean friends, long until) {
		List<Event> result = new ArrayList<Event>();
		for (int i = data.events.size() - 1; i >= 0; i--) {
			Event e = data.events.get(i);
			if (e.date <= until && data.users.containsKey(e.userId) && (!friends || user != null && user.friends.contains(e.userId))) {
				result.add(e);
			}
		}
		result.sort((x, y) -> Long.compare(y.date, x.date));
		return result;
	}

	/** The issue variations of events, each once, in the order given. */
	private static List<Data.Issue> issues(Data data, List<Event> events) {
		LinkedHashSet<Data.Issue> result = new LinkedHashSet<Data.Issue>();
		for (Event e : events) {
			for (int id : e.ivIds) {
				result.add(data.issues.get(id));
			}
		}
		return new ArrayList<Data.Issue>(result);
	}

	/** The sentence after the user's name in HTML: what was done and to which comics or users. */
	private static String details(Data data, List<Event> events) {
		List<String> names = new ArrayList<String>();
		for (Data.Issue iv : issues(data, events)) {
			names.add("<b>" + iv.coverDescription + "</b>");
		}
		for (Event e : events) {
			if (e.otherUserId != 0) {
				User other = data.users.get(e.otherUserId);
				names.add("<b>" + other.forename + " " + other.surname + "</b>");
			}
		}
		return DONE.getOrDefault(events.get(0).type, "did") + " " + String.join(", ", names);
	}

	/** One group of a user's consecutive activities of one type (Activities/Grouped); the newest comes first. */
	private static JSONObject grouped(Data data, List<Event> group) throws Exception {
		Event newest = group.get(0);
		User u = data.users.get(newest.userId);
		JSONObject o = new JSONObject().put("ActivityGroupId", newest.id).put("ActivityType", newest.type)
				.put("ClientUserId", u.id).put("ForeName", u.forename).put("Surname", u.surname)
				.put("AvatarPublic", u.avatarPublic).put("Date", Wire.date(newest.date)).put("Details", details(data, group))
				.put("Activity", new JSONObject().put("DeviceId", newest.device).put("Date", Wire.date(newest.date)));
		JSONArray ivs = new JSONArray(), friends = new JSONArray();
		for (Data.Issue iv : issues(data, group)) {
			ivs.put(Wire.iv(data, iv));
		}
		for (Event e : group) {
			if (e.otherUserId != 0) {
				User f = data.users.get(e.otherUserId);
				friends.put(new JSONObject().put("Id", f.id).put("Forename", f.forename).put("Surname", f.surname)
						.put("AvatarFriend", f.avatarFriend).put("AvatarPublic", f.avatarPublic).put("Location", f.location));
			}
		}
		return o.put("IssueVariations", ivs).put("Friends", friends);
	}

	/** One activity (Activities/AllData), with the first of its issue variations. */
	private static JSONObject flat(Data data, Event e) throws Exception {
		User u = data.users.get(e.userId);
		JSONObject o = new JSONObject().put("Id", e.id).put("ActivityType", e.type)
				.put("ClientUserId", u.id).put("Date", Wire.date(e.date)).put("Details", details(data, List.of(e)))
				.put("DeviceId", e.device).put("Duration", e.duration).put("PageNumber", e.page)
				.put("AvatarPublic", u.avatarPublic).put("AvatarFriend", u.avatarFriend)
				.put("ForeName", u.forename).put("Surname", u.surname);
		if (!e.ivIds.isEmpty()) {
			Data.Issue iv = data.issues.get(e.ivIds.get(0));
			o.put("IssueVariationId", iv.id).put("IssueVariation", Wire.iv(data, iv));
		}
		return o;
	}
}
