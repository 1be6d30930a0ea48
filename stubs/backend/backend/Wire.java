package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/** The JSON shapes the app's converters read. */
public class Wire {

	/** A timestamp in the form the app's JSONHelper reads, always with its offset. */
	public static String date(long millis) {
		return "/Date(" + millis + "+0000)/";
	}

	/** A ResponseStatus; Data is never null, so the app's converter reads it flat. */
	public static JSONObject status(boolean success, Object data, String message) throws Exception {
		return new JSONObject().put("Data", data == null ? "" : data.toString()).put("IsSuccess", success)
				.put("Message", message == null ? "" : message);
	}

	public static String cover(Data data, Data.Issue iv, String size) {
		return data.backend.url() + "/comics-web/covers/" + iv.id + "-" + size + ".jpg";
	}

	/**
	 * An issue variation in the form that both the app's org.json converter and its streaming
	 * parser read: Publisher an array of one object with both Nom and Name, Promotional an int,
	 * every other field but Creatives a scalar.
	 */
	public static JSONObject iv(Data data, Data.Issue iv) throws Exception {
		Data.Title t = iv.title;
		JSONObject o = new JSONObject();
		o.put("IssueVariationId", iv.id).put("IssueId", iv.issueId).put("ComicId", t.id);
		o.put("IssueNumber", String.valueOf(iv.number)).put("Sequence", iv.number).put("Title", t.name);
		o.put("CoverDescription", iv.coverDescription).put("Blurb", iv.blurb).put("NoPages", iv.pages);
		o.put("CoverDate", date(iv.released)).put("ReleaseDate", date(iv.released));
		o.put("Cost", iv.cost).put("Promotional", 0).put("AvailableForPlatform", 1);
		for (String size : new String[] {"Thumb", "Small", "Medium", "Large", "Original"}) {
			o.put(size, cover(data, iv, size.toLowerCase()));
		}
		String web = data.backend.url() + "/comics/" + iv.id;
		o.put("WebUrl", web).put("ShortWebUrl", web).put("MobileDownloadLocation", "").put("ExtraInfo", "");
		float[] rated = data.ratings(iv);
		o.put("Overall", rated[0]).put("Art", rated[1]).put("Story", rated[2]).put("Cover", rated[3]);
		o.put("IssueCoverId", iv.id).put("IssueVariationTypeId", 1).put("RegionId", 1).put("Status", 1);
		o.put("PrintRun", 0).put("VolumeNo", 1);
		o.put("Publisher", new JSONArray().put(publisher(data, t.publisher)));
		JSONArray creatives = new JSONArray();
		for (Data.Creative c : t.creatives) {
			creatives.put(new JSONObject().put("Id", c.id).put("CreativeId", c.id).put("Forename", c.forename)
					.put("Surname", c.surname).put("Avatar", "").put("Type", c.type).put("ExtraInfo", "")
					.put("TypeDescription", c.role).put("CreatorOwned", c.role));
		}
		o.put("Creatives", creatives);
		return o;
	}

	/** A publisher with both name keys, as the streamed and the org.json readers want them. */
	public static JSONObject publisher(Data data, Data.Publisher p) throws Exception {
		int issues = 0;
		for (Data.Title t : p.titles) {
			issues += t.issues.size();
		}
		return new JSONObject().put("PublisherId", p.id).put("Nom", p.name).put("Name", p.name)
				.put("Logo", data.backend.url() + p.logo).put("NumberOfComics", p.titles.size())
				.put("NumberOfIssues", issues).put("CreatorOwned", p.creatorOwned)
				.put("Exclusive", p.exclusive).put("Independent", p.independent);
	}

	/** A user in the full shape the app reads. */
	public static JSONObject user(Data.User u, int friends, int friendRequests) throws Exception {
		JSONObject o = new JSONObject();
		o.put("Id", u.id).put("Email", u.email).put("Forename", u.forename).put("Surname", u.surname);
		o.put("Gender", false).put("DateOfBirth", "").put("AvatarFriend", u.avatarFriend).put("AvatarPublic", u.avatarPublic);
		o.put("AboutMe", u.aboutMe).put("Bio", u.bio).put("MyGames", "").put("MyMovies", "").put("MyMusic", "").put("MyTV", "");
		o.put("CountryId", 1).put("Location", u.location).put("Question", "").put("Answer", "");
		o.put("Points", u.owned.size() * 10).put("LevelAttained", 1 + u.owned.size() / 10).put("LevelId", 1 + u.owned.size() / 10);
		o.put("NextLevelPoints", (1 + u.owned.size() / 10) * 100).put("NumberOfFollowers", 0).put("NumberOfFollowing", 0);
		o.put("NumberOfFriendRequests", friendRequests).put("NumberOfFriends", friends).put("NumberOfMessages", 0);
		o.put("LastLogIn", date(u.lastLogin)).put("SignupDate", date(u.signedUp)).put("Credit", "0").put("UserType", 6);
		return o;
	}
}
