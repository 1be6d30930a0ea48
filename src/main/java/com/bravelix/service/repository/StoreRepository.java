/*
 * Builds the store's GET requests and turns their JSON answers into model lists. Each public
 * static method fills parallel arrays of query names and values, builds an HttpGet through
 * RestHelper and passes it to RestHelper.makeServiceCall with a result type, the caller's listener
 * and either one of the nested converters or null. Converters cast the parsed JSON to the shape
 * they expect and map each element to a model object. On a parse failure they log and return null
 * for the whole result, while a failed element becomes a null entry in its list.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.comic.FriendsPurchaseItem;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.LightIssueVariation;
import com.bravelix.model.comic.Publisher;
import com.bravelix.model.comic.Title;
import com.bravelix.service.helper.IModelConverter;
import com.bravelix.service.helper.JSONHelper;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.helper.RestHelper.ResultType;
import com.bravelix.service.helper.ServiceResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreRepository {
	
	private static final String TAG = "StoreRepository";
	
	/**
	 * Path prefix used only by findFrontStore; the other methods build their own paths without it.
	 */
	public static final String source = "Issues/";
	
	/**
	 * Map keys under which FrontStoreConverter files its three lists; callers read the returned
	 * HashMap with these constants.
	 */
	public static final String KEY_FEATURED_COMICS = "featured_comics";
	public static final String KEY_TOP_COMICS = "top_comics";
	public static final String KEY_FRIEND_COMICS = "friend_comics";
	
	/**
	 * Requests "Issues/Featured" with userId and qty, so findFrontStore(42, 10) sends userId=42
	 * and qty=10. The JSON object reply is split by FrontStoreConverter into three lists.
	 */
	public static void findFrontStore(int clientUserId, int numberOfItems, ServiceResponseListener listener) {
		String uri = source + "Featured";

		// Names and values are matched by position, so both arrays must keep the same length and
		// order.
		String[] params = new String[] { "userId", "qty" };
		// Concatenating with "" turns each int into its decimal text.
		String[] values = new String[] { clientUserId + "", numberOfItems + "" };
		
		HttpGet request = RestHelper.buildHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_OBJECT, listener, new FrontStoreConverter());
	}
	
	/**
	 * Asks "Friends/Purchases" for one user and has FriendsPurchaseItemsConverter map the reply.
	 */
	public static void findFriendsPurchases(int clientUserId, ServiceResponseListener listener) {
		String uri = "Friends/Purchases";

		String[] params = new String[] { "userId" };
		String[] values = new String[] { clientUserId + "" };
		
		HttpGet request = RestHelper.buildHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_OBJECT, listener, new FriendsPurchaseItemsConverter());
	}
	
	/**
	 * Pages through "StoreFrontIV/Filter" items for a user. No converter is passed and the result
	 * type is JSON_PARSER, so the listener gets whatever RestHelper produces for that type.
	 */
	public static void findFreeComics(int clientUserId, int page, int pageSize, ServiceResponseListener listener) {
		String uri = "StoreFront/Filter";

		String[] params = new String[] { "userId", "pageSize", "page", "userOwned", 
				"cost", "costOperator", "sortTerm", "sortDirection", "comicId" };
		// Apart from the result type and converter, the only difference from findAllComics is
		// costOperator, "0" here and "3" there. Both send cost "0", sort on CoverDescription and
		// pass comicId "0".
		String[] values = new String[] { clientUserId + "", pageSize + "", page + "", "false",
				"0", "0", "CoverDescription", "1", "0" };
		
		HttpGet request = RestHelper.buildHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * Same filter endpoint and parameters as findFreeComics except costOperator. The JSON object
	 * reply is mapped to IssueVariation objects by StoreFrontIVConverter.
	 */
	public static void findAllComics(int clientUserId, int page, int pageSize, ServiceResponseListener listener) {
		String uri = "StoreFront/Filter";

		String[] params = new String[] { "userId", "pageSize", "page", "userOwned", 
				"cost", "costOperator", "sortTerm", "sortDirection", "comicId" };
		String[] values = new String[] { clientUserId + "", pageSize + "", page + "", "false",
				"0", "3", "CoverDescription", "1", "0" };
		
		HttpGet request = RestHelper.buildHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_OBJECT, listener, new StoreFrontIVConverter());
	}
	
	//titles for publisher/comic 
	public static void findAllTitles(int clientUserId, ServiceResponseListener listener) {
		String uri = "comics/all";

		String[] params = new String[] { "userid"};
		String[] values = new String[] { clientUserId + ""};
		
		// Uses buildNewHttpGet, not buildHttpGet, like the other methods below, and lowercase
		// parameter names such as "userid".
		HttpGet request = RestHelper.buildNewHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * Overload that adds page and pagesize to the same "comics/all" request.
	 */
	public static void findAllTitles(int clientUserId, int page, int pageSize, ServiceResponseListener listener) {
		String uri = "comics/all";

		String[] params = new String[] { "userid", "page", "pagesize"};
		String[] values = new String[] { clientUserId + "", page + "", pageSize + ""};
		
		HttpGet request = RestHelper.buildNewHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * Sends "userId" with a capital I, unlike the lowercase "userid" used by the other
	 * buildNewHttpGet calls.
	 */
	public static void findPublisher(int userId, ServiceResponseListener listener) {
		String uri = "publishers";

		String[] params = new String[] { "userId"};
		String[] values = new String[] { userId + ""};
		
		HttpGet request = RestHelper.buildNewHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * The publisher id goes into the path, so publisherId 7 gives "publishers/7/comics"; paging
	 * goes in the query.
	 */
	public static void findComicForPublisher(int clientUserId, int publisherId, int page, int pageSize, ServiceResponseListener listener) {
		String uri = "publishers/" + publisherId + "/comics";

		String[] params = new String[] { "userid", "page", "pagesize"};
		String[] values = new String[] { clientUserId + "", page + "", pageSize + ""};
		
		HttpGet request = RestHelper.buildNewHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * The comic id goes into the path, so comicId 3 gives "comics/3/issuevariations".
	 */
	public static void findIssuesForComic(int clientUserId, int comicId, int page, int pageSize, ServiceResponseListener listener) {
		String uri = "comics/" + comicId + "/issuevariations";

		String[] params = new String[] { "userid", "page", "pagesize"};
		String[] values = new String[] { clientUserId + "", page + "", pageSize + ""};
		
		HttpGet request = RestHelper.buildNewHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * The search term is passed to buildNewHttpGet as given. The JSON object reply goes to
	 * SearchStoreConverter, which reads its "Data" array into Title objects.
	 */
	public static void searchComics(int clientUserId, String searchTerm, int page, int pageSize, ServiceResponseListener listener) {
		String uri = "comics/search";

		String[] params = new String[] { "userid", "page", "pagesize", "searchquery"};
		String[] values = new String[] { clientUserId + "", page + "", pageSize + "", searchTerm};
		
		HttpGet request = RestHelper.buildNewHttpGet(uri, params, values);
		RestHelper.makeServiceCall(request, ResultType.JSON_OBJECT, listener, new SearchStoreConverter());
		
	}
	
	/**
	 * Expects one JSON object holding three arrays, each of whose elements wraps its issue under
	 * "IssueVariation".
	 */
	private static class FrontStoreConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			try {
				JSONObject jsonFront = (JSONObject)toConvert;
				
				// getJSONArray throws if any of the three keys is missing, so the catch below
				// returns null for the whole store front.
				JSONArray featured = jsonFront.getJSONArray("FeaturedIssues");
				JSONArray friend = jsonFront.getJSONArray("FriendPurchasedIssues");
				JSONArray top = jsonFront.getJSONArray("TopPurchasedIssues");
				
				ArrayList<LightIssueVariation> featuredIvs = new ArrayList<LightIssueVariation>();
				ArrayList<LightIssueVariation> friendIvs = new ArrayList<LightIssueVariation>();
				ArrayList<LightIssueVariation> topIvs = new ArrayList<LightIssueVariation>();
				
				// convertIV returns null for an issue it cannot read, and that null is still
				// added, so lists may hold null entries.
				for (int i = 0; i < featured.length(); i++) {
					JSONObject o = featured.getJSONObject(i);
					featuredIvs.add(convertIV(o.getJSONObject("IssueVariation")));
				}
				
				for (int i = 0; i < friend.length(); i++) {
					JSONObject o = friend.getJSONObject(i);
					friendIvs.add(convertIV(o.getJSONObject("IssueVariation")));
				}
				
				for (int i = 0; i < top.length(); i++) {
					JSONObject o = top.getJSONObject(i);
					topIvs.add(convertIV(o.getJSONObject("IssueVariation")));
				}
				
				 // All three keys are always present in the map returned on success, even when a
				 // list is empty.
				 HashMap<String, ArrayList<LightIssueVariation>> storeFront = new HashMap<String, ArrayList<LightIssueVariation>>();
				 storeFront.put(KEY_FEATURED_COMICS, featuredIvs);
				 storeFront.put(KEY_FRIEND_COMICS, friendIvs);
				 storeFront.put(KEY_TOP_COMICS, topIvs);
				return storeFront;
			}
			catch (Exception e) {
				Log.e(TAG, "ActivityModelCollectionConverter exception: " + e.toString());
			}
			return null;
		}
		
		/**
		 * Maps one issue object field by field. Any missing or mistyped field makes it log and
		 * return null instead of a partial object.
		 */
		private LightIssueVariation convertIV(JSONObject input) {
			LightIssueVariation iv = null;
			
			try {
				iv = new LightIssueVariation();
				
				iv.id = input.getInt("IssueVariationId");

				// The rating is read as a double and narrowed to float, so 4.5 becomes 4.5f.
				iv.artRating = Double.valueOf(input.getDouble("Art")).floatValue();
				iv.blurb = input.getString("Blurb");
				iv.comicId = input.getInt("ComicId");
				iv.cost = Double.valueOf(input.getDouble("Cost")).floatValue();

				// Dates go through JSONHelper.getDate with false; the resulting value depends on
				// that helper.
				iv.coverDate = JSONHelper.getDate(input.getString("CoverDate"), false);
				iv.coverDescription = input.getString("CoverDescription");
				iv.coverLarge = input.getString("Large");
				iv.coverMedium = input.getString("Medium");
				iv.coverOriginal = input.getString("Original");
				iv.coverRating = Double.valueOf(input.getDouble("Cover")).floatValue();
				iv.coverThumb = input.getString("Thumb");
				iv.coverSmall = input.getString("Small");
				
				iv.extraInfo = input.getString("ExtraInfo");
				iv.issueCoverId = input.getInt("IssueCoverId");
				iv.issueId = input.getInt("IssueId");
				iv.issueNumber = input.getString("IssueNumber");
				iv.issueVariationTypeId = input.getInt("IssueVariationTypeId");

				iv.mobileDownloadPath = input.getString("MobileDownloadLocation");
				iv.numPages = input.getInt("NoPages");
				iv.overallRating = Double.valueOf(input.getDouble("Overall")).floatValue();
				iv.printrun = input.getInt("PrintRun");
				iv.promo = input.getBoolean("Promotional");
				iv.regionId = input.getInt("RegionId");

				iv.releaseDate = JSONHelper.getDate(input.getString("ReleaseDate"), false);
				iv.sequence = input.getInt("Sequence");
				iv.status = input.getInt("Status");
				iv.storyRating = Double.valueOf(input.getDouble("Story")).floatValue();
				iv.title = input.getString("Title");
				iv.volumeNo = input.getInt("VolumeNo");
				
				// convertPub catches its own errors, so a bad Publisher leaves the issue in place
				// with a null publisher rather than dropping it.
				iv.publisher = convertPub(input.getJSONObject("Publisher")); 
			}
			catch (Exception e) {
				Log.e(TAG, "IssueVariationModelConverter exception: " + e.toString());
				iv = null;
			}
			
			return iv;
		}
		
		/**
		 * Reads the five publisher fields. On any failure it logs and returns null, never a
		 * half-filled Publisher.
		 */
		public static Publisher convertPub(JSONObject input) {
			Publisher publisher = null;
			
			try {
				publisher = new Publisher();
				publisher.id = input.getInt("PublisherId");
				publisher.logo = input.getString("Logo");
				publisher.name = input.getString("Name");
				publisher.numComics = input.getInt("NumberOfComics");
				publisher.numIssues = input.getInt("NumberOfIssues");
			}
			catch (Exception e) {
				Log.e(TAG, "IssueVariationModelConverter exception converting Publisher: " + e.toString());
				publisher = null;
			}
			
			return publisher;
		}
	}
	
	/**
	 * Walks IssueStore, then IssueVariations, then Data, and converts each element with
	 * IssueVariationRepository.convertIV.
	 */
	private static class StoreFrontIVConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			try {
				JSONObject root = (JSONObject)toConvert;
				ArrayList<IssueVariation> ivs = new ArrayList<IssueVariation>();
				
				// isNull is true for a missing key as well as a JSON null, so a reply without
				// IssueStore or IssueVariations gives an empty list, not null.
				if(!root.isNull("IssueStore")) {
					JSONObject store = root.getJSONObject("IssueStore");
					if(!store.isNull("IssueVariations")) {
						JSONObject ivResults = store.getJSONObject("IssueVariations");
						// Data, unlike the two levels above it, is required once IssueVariations
						// is present; without it the catch returns null.
						JSONArray data = ivResults.getJSONArray("Data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject o = data.getJSONObject(i);
							ivs.add(IssueVariationRepository.convertIV(o));
						}
					}
				}
				
				return ivs;
			}
			catch (Exception e) {
				Log.e(TAG, "StoreFrontIVConverter exception: " + e.toString());
			}
			return null;
		}
	}
	
	/**
	 * Expects a bare JSON array of comic titles and keeps one entry per element, null where an
	 * element fails.
	 */
	private static class TitlesConverter implements IModelConverter {
		
		@Override
		public Object convert(Object toConvert) {
			try {
				JSONArray titles = (JSONArray)toConvert;
				ArrayList<Title> modelList = new ArrayList<Title>();

				for (int i = 0; i < titles.length(); i++) {
					modelList.add(convertTitle(titles.getJSONObject(i)));
				}

				return modelList;
			}
			catch (Exception e) {
				Log.e(TAG, "TitlesConverter exception: " + e.toString());
			}
			return null;
		}
		
		/**
		 * Reads ComicId, Title, NumberOfIssues, IssueCoverThumbnail and Overall. The rating is
		 * narrowed from double to float.
		 */
		private Title convertTitle (JSONObject input) {
			Title modelObj = null;

			try {
				modelObj = new Title();

				modelObj.id = input.getInt("ComicId");
				modelObj.name = input.getString("Title");
				modelObj.numberOfIssues = input.getInt("NumberOfIssues");
				modelObj.coverThumb = input.getString("IssueCoverThumbnail");
				modelObj.rating = Double.valueOf(input.getDouble("Overall")).floatValue();
			}
			catch (Exception e) {
				Log.e(TAG, "TitlesConverter TitlesConverter exception: " + e.toString());
				modelObj = null;
			}

			return modelObj;
		}
	}
	
/**
 * Maps a bare JSON array of publishers the same way FrontStoreConverter.convertPub maps one,
 * keeping a null entry for each one that fails.
 */
private static class PublishersConverter implements IModelConverter {
		
		@Override
		public Object convert(Object toConvert) {
			try {
				JSONArray publishers = (JSONArray)toConvert;
				ArrayList<Publisher> modelList = new ArrayList<Publisher>();

				for (int i = 0; i < publishers.length(); i++) {
					modelList.add(convertPublisher(publishers.getJSONObject(i)));
				}

				return modelList;
			}
			catch (Exception e) {
				Log.e(TAG, "PublishersConverter exception: " + e.toString());
			}
			return null;
		}
		
		/**
		 * Any missing field makes this return null for that publisher instead of throwing.
		 */
		private Publisher convertPublisher (JSONObject input) {
			Publisher modelObj = null;

			try {
				modelObj = new Publisher();

				modelObj.id = input.getInt("PublisherId");
				modelObj.logo = input.getString("Logo");
				modelObj.name = input.getString("Name");
				modelObj.numComics =  input.getInt("NumberOfComics");
				modelObj.numIssues = input.getInt("NumberOfIssues");
			}
			catch (Exception e) {
				Log.e(TAG, "PublishersConverter convertPublisher exception: " + e.toString());
				modelObj = null;
			}

			return modelObj;
		}
	}
	
	/**
	 * The search reply is an object, so the titles are taken from its "Data" array rather than
	 * from the root.
	 */
	private static class SearchStoreConverter implements IModelConverter {
		
		@Override
		public Object convert(Object toConvert) {
			try {
				JSONObject results = (JSONObject)toConvert;
				JSONArray titles = results.getJSONArray("Data");
 
				ArrayList<Title> modelList = new ArrayList<Title>();

				for (int i = 0; i < titles.length(); i++) {
					modelList.add(convertTitle(titles.getJSONObject(i)));
				}

				return modelList;
			}
			catch (Exception e) {
				Log.e(TAG, "SearchStoreConverter exception: " + e.toString());
			}
			return null;
		}
		
		/**
		 * Search results use different keys from TitlesConverter, such as CoverThumbnail and
		 * TotalIssues, and also fill coverSmall, coverDescription and publisher.
		 */
		private Title convertTitle (JSONObject input) {
			Title modelObj = null;

			try {
				modelObj = new Title();
 
				modelObj.id = input.getInt("ComicId");
				modelObj.coverThumb = input.getString("CoverThumbnail");
				modelObj.name = input.getString("Title");
				modelObj.numberOfIssues = input.getInt("TotalIssues");
				modelObj.coverSmall = input.getString("CoverImage");
				modelObj.coverDescription = input.getString("CoverDescription");
				
				// Only the publisher's "Nom" string is kept, so Title.publisher here is text, not
				// a Publisher object.
				JSONObject pub = input.getJSONObject("Publisher");
				modelObj.publisher = pub.getString("Nom");
			}
			catch (Exception e) {
				Log.e(TAG, "SearchStoreConverter convertTitle exception: " + e.toString());
				modelObj = null;
			}

			return modelObj;
		}
	}
	
	/**
	 * Maps a list of purchases made by a user's friends into FriendsPurchaseItem objects.
	 */
	private static class FriendsPurchaseItemsConverter implements IModelConverter {
		
		@Override
		public Object convert(Object toConvert) {
			try {
				// The cast expects a bare JSON array. Any other shape throws ClassCastException,
				// which the catch turns into a null result.
				JSONArray friendItems = (JSONArray)toConvert;
				ArrayList<FriendsPurchaseItem> modelList = new ArrayList<FriendsPurchaseItem>();

				for (int i = 0; i < friendItems.length(); i++) {
					modelList.add(convertComicItem(friendItems.getJSONObject(i)));
				}

				return modelList;
			}
			catch (Exception e) {
				Log.e(TAG, "FriendsPurchaseItemsConverter exception: " + e.toString());
			}
			return null;
		}
		
		/**
		 * Each item needs all twelve keys. If one is missing, the whole item becomes a null entry.
		 */
		private FriendsPurchaseItem convertComicItem (JSONObject input) {
			FriendsPurchaseItem modelObj = null;

			try {
				modelObj = new FriendsPurchaseItem();

				modelObj.comicId = input.getInt("ComicId");
				modelObj.coverDescription = input.getString("CoverDescription");
				modelObj.coverThumb = input.getString("CoverImage");
				modelObj.extraInfo = input.getString("ExtraInfo");
				modelObj.friendThumbnail = input.getString("FriendThumbnail");
				modelObj.issueNo = input.getInt("IssueNo");
				modelObj.issueVariationId = input.getInt("IssueVariationId");
				// The price is narrowed from double to float, like the ratings above.
				modelObj.price = Double.valueOf(input.getDouble("Price")).floatValue();
				// The purchase time is stored as the raw string and is not parsed into a date.
				modelObj.purchaseTimeStamp = input.getString("PurchaseTime");
				modelObj.purchasedBy = input.getString("PurchasedBy");
				modelObj.clientUserId = input.getInt("PurchasedByClientUserId");
				modelObj.title = input.getString("Title");
			}
			catch (Exception e) {
				Log.e(TAG, "FriendsPurchaseItemsConverter convertTitle exception: " + e.toString());
				modelObj = null;
			}

			return modelObj;
		}
	}
}
