package backend;

import static backend.Backend.NEW;
import static backend.Backend.OLD;

import backend.Backend.Reply;
import backend.Backend.Request;
import backend.Data.Issue;
import backend.Data.Title;
import backend.Data.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store: front store, top comics, the filtered store front, titles, publishers, a title's
 * issue variations, search, one issue variation and friends' purchases. Lists asked for by page
 * are 1-based pages that come back empty past the end.
 */
public class StoreApi {

	static void register(Backend b) {
		final Data data = b.data;

		b.on("GET", OLD + "Issues/Featured", r -> {
			int qty = r.qInt("qty", 10);
			JSONArray featured = new JSONArray(), friends = new JSONArray(), top = new JSONArray();
			JSONArray ids = data.catalogue.getJSONArray("featured");
			for (int i = 0; i < ids.length() && i < qty; i++) {
				featured.put(new JSONObject().put("IssueVariation", featured(data, data.issues.get(ids.getInt(i)))));
			}
			for (Issue iv : limit(new ArrayList<Issue>(friendsPurchases(data, data.users.get(r.qInt("userId", 0)))), qty)) {
				friends.put(new JSONObject().put("IssueVariation", featured(data, iv)));
			}
			for (Issue iv : limit(top(data, null, true), qty)) {
				top.put(new JSONObject().put("IssueVariation", featured(data, iv)));
			}
			return Reply.json(new JSONObject().put("FeaturedIssues", featured).put("FriendPurchasedIssues", friends)
					.put("TopPurchasedIssues", top));
		});

		b.on("GET", OLD + "IssueVariations/Top", r -> {
			List<Issue> top = top(data, Boolean.valueOf(r.q("free")), false);
			return Reply.json(paged(data, top, r.qInt("page", 1), r.qInt("pageSize", 10)));
		});

		b.on("GET", OLD + "StoreFront/Filter", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			int comicId = r.qInt("comicId", 0);
			float cost = Float.parseFloat(r.q("cost"));
			List<Issue> found = new ArrayList<Issue>();
			for (Issue iv : data.issues.values()) {
				// operator 0: costs exactly cost; 3, the other one the app sends: costs at least cost
				boolean costFits = r.qInt("costOperator", 3) == 0 ? iv.cost == cost : iv.cost >= cost;
				boolean ownedFits = !"true".equals(r.q("userOwned")) || (user != null && user.owned.contains(iv.id));
				if (costFits && ownedFits && (comicId == 0 || iv.title.id == comicId)) {
					found.add(iv);
				}
			}
			Comparator<Issue> order = Comparator.comparing(iv -> iv.coverDescription);
			found.sort(r.qInt("sortDirection", 1) == 1 ? order : order.reversed());
			return Reply.json(new JSONObject().put("Breadcrumbs", new JSONArray())
					.put("IssueStore", new JSONObject().put("IssueVariations",
							paged(data, found, r.qInt("page", 1), r.qInt("pageSize", 10)))));
		});

		b.on("GET", OLD + "Friends/Purchases", r -> {
			User user = data.users.get(r.qInt("userId", 0));
			JSONArray list = new JSONArray();
			for (Data.Event e : friendsPurchaseEvents(data, user)) {
				User friend = data.users.get(e.userId);
				for (int id : e.ivIds) {
					Issue iv = data.issues.get(id);
					list.put(new JSONObject().put("ComicId", iv.title.id).put("CoverDescription", iv.coverDescription)
							.put("CoverImage", Wire.cover(data, iv, "small")).put("ExtraInfo", "")
							.put("FriendThumbnail", friend.avatarFriend).put("IssueNo", iv.number)
							.put("IssueVariationId", iv.id).put("Price", iv.cost).put("PurchaseTime", Wire.date(e.date))
							.put("PurchasedBy", friend.forename + " " + friend.surname)
							.put("PurchasedByClientUserId", friend.id).put("Title", iv.title.name));
				}
			}
			return Reply.json(list);
		});

		b.on("GET", NEW + "comics/all", r -> Reply.json(titles(data, page(r, sortedTitles(data.titles.values())))));

		b.on("GET", NEW + "publishers", r -> {
			JSONArray list = new JSONArray();
			for (Data.Publisher p : data.publishers.values()) {
				list.put(Wire.publisher(data, p));
			}
			return Reply.json(list);
		});

		b.on("GET", NEW + "publishers/(\\d+)/comics", r -> {
			Data.Publisher p = data.publishers.get(r.group(1));
			return Reply.json(titles(data, page(r, sortedTitles(p == null ? new ArrayList<Title>() : p.titles))));
		});

		b.on("GET", NEW + "comics/(\\d+)/issuevariations", r -> {
			Title t = data.titles.get(r.group(1));
			JSONArray list = new JSONArray();
			for (Issue iv : page(r, t == null ? new ArrayList<Issue>() : t.issues)) {
				list.put(Wire.iv(data, iv));
			}
			return Reply.json(new JSONObject().put("Data", list));
		});

		b.on("GET", NEW + "comics/search", r -> {
			String query = r.q("searchquery").trim().toLowerCase();
			List<Title> found = new ArrayList<Title>();
			for (Title t : sortedTitles(data.titles.values())) {
				if (t.name.toLowerCase().contains(query) || t.publisher.name.toLowerCase().contains(query)) {
					found.add(t);
				}
			}
			JSONArray list = new JSONArray();
			for (Title t : page(r, found)) {
				Issue newest = t.issues.get(t.issues.size() - 1);
				list.put(new JSONObject().put("ComicId", t.id).put("CoverThumbnail", Wire.cover(data, newest, "thumb"))
						.put("Title", t.name).put("TotalIssues", t.issues.size())
						.put("CoverImage", Wire.cover(data, newest, "small")).put("CoverDescription", newest.coverDescription)
						.put("Publisher", new JSONObject().put("Nom", t.publisher.name).put("Name", t.publisher.name)));
			}
			return Reply.json(new JSONObject().put("Data", list));
		});

		b.on("GET", NEW + "issuevariations/(\\d+)/user", r -> {
			Issue iv = data.issues.get(r.group(1));
			return Reply.json(iv == null ? new JSONArray() : new JSONArray().put(Wire.iv(data, iv)));
		});
	}

	/** The page asked for by page and pagesize, or everything when no page is asked for. */
	private static <T> List<T> page(Request r, List<T> all) {
		return r.q("page") == null ? all : Data.page(all, r.qInt("page", 1), r.qInt("pagesize", 10));
	}

	private static <T> List<T> limit(List<T> all, int qty) {
		return all.subList(0, Math.min(qty, all.size()));
	}

	/** A page of issue variations with its paging figures. */
	private static JSONObject paged(Data data, List<Issue> all, int page, int size) throws Exception {
		JSONArray list = new JSONArray();
		for (Issue iv : Data.page(all, page, size)) {
			list.put(Wire.iv(data, iv));
		}
		return new JSONObject().put("CurrentPage", page).put("NumberOfPages", (all.size() + size - 1) / size)
				.put("TotalNumberOfItems", all.size()).put("Data", list);
	}

	/** The issue variations by the number of users who own them, most first; free or not if asked. */
	static List<Issue> top(Data data, Boolean free, boolean ownedOnly) {
		List<Issue> top = new ArrayList<Issue>();
		for (Issue iv : data.issues.values()) {
			if ((free == null || free == (iv.cost == 0)) && (!ownedOnly || owners(data, iv) > 0)) {
				top.add(iv);
			}
		}
		top.sort(Comparator.comparingInt(iv -> -owners(data, iv)));
		return top;
	}

	private static int owners(Data data, Issue iv) {
		int n = 0;
		for (User u : data.users.values()) {
			n += u.owned.contains(iv.id) ? 1 : 0;
		}
		return n;
	}

	/** The purchases of a user's friends, newest first. */
	private static List<Data.Event> friendsPurchaseEvents(Data data, User user) {
		List<Data.Event> found = new ArrayList<Data.Event>();
		for (int i = data.events.size() - 1; i >= 0 && user != null; i--) {
			Data.Event e = data.events.get(i);
			if (e.type == 1 && user.friends.contains(e.userId)) {
				found.add(e);
			}
		}
		return found;
	}

	private static LinkedHashSet<Issue> friendsPurchases(Data data, User user) {
		LinkedHashSet<Issue> ivs = new LinkedHashSet<Issue>();
		for (Data.Event e : friendsPurchaseEvents(data, user)) {
			for (int id : e.ivIds) {
				ivs.add(data.issues.get(id));
			}
		}
		return ivs;
	}

	private static List<Title> sortedTitles(Iterable<Title> titles) {
		List<Title> sorted = new ArrayList<Title>();
		titles.forEach(sorted::add);
		sorted.sort(Comparator.comparing(t -> t.name.toLowerCase()));
		return sorted;
	}

	/** Titles in the streamed shape: scalars only, the newest issue's thumb as cover. */
	private static JSONArray titles(Data data, List<Title> titles) throws Exception {
		JSONArray list = new JSONArray();
		for (Title t : titles) {
			list.put(new JSONObject().put("ComicId", t.id).put("Title", t.name).put("NumberOfIssues", t.issues.size())
					.put("IssueCoverThumbnail", Wire.cover(data, t.issues.get(t.issues.size() - 1), "thumb"))
					.put("Overall", 0));
		}
		return list;
	}

	/** The front store's shape of an issue variation: Promotional a boolean, Publisher an object. */
	private static JSONObject featured(Data data, Issue iv) throws Exception {
		JSONObject o = Wire.iv(data, iv);
		o.put("Promotional", false).put("Publisher", Wire.publisher(data, iv.title.publisher));
		o.remove("Creatives");
		return o;
	}
}
