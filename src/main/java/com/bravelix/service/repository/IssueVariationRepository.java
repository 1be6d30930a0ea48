/*
 * Requests issue variations (single items, a user's collection, top lists) and their rating
 * reviews from a remote service, and converts the JSON replies into model objects. Lowercase paths
 * go through RestHelper.buildNewHttpGet, while Top, RatingReview/Find and the review post use
 * buildHttpGet or buildHttpPost. Requests pass IssueVariationModelConverter,
 * ComicsListPagedModelConverter or ReviewsConverter to build models, a null converter for
 * findInJSONById and the user collection calls, and ResponseStatusConverter for review. convertIV
 * maps one variation and uses convertCrea and convertPub for nested creatives and the publisher.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.comic.ComicsListPaged;
import com.bravelix.model.comic.Creative;
import com.bravelix.model.comic.IssueVariation;
import com.bravelix.model.comic.Publisher;
import com.bravelix.model.comic.Review;
import com.bravelix.service.helper.IModelConverter;
import com.bravelix.service.helper.JSONHelper;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueVariationRepository {

	public static final String source = "IssueVariations/";
	/**
	 * Lowercase prefix used only with buildNewHttpGet; source is used with buildHttpGet.
	 */
	public static final String newSource = "issuevariations/";
	public static final String TAG = "IssueVariationRepository";
	
	/**
	 * For ivId 42 and userId 5 this targets issuevariations/42/user with userid=5, and the reply
	 * is mapped to one IssueVariation.
	 */
	public static void findById(int ivId, int userId, ServiceResponseListener listener) {
		String[] parameterNames = {"userid"};
		String[] parameterValues = {"" + userId};

		HttpGet get = RestHelper.buildNewHttpGet(newSource + ivId + "/user", parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new IssueVariationModelConverter());
	}
	
	/**
	 * Same request as findById but with a null converter, so no IssueVariation mapping happens in
	 * this class.
	 */
	public static void findInJSONById(int ivId, int userId, ServiceResponseListener listener) {
		String[] parameterNames = {"userid"};
		String[] parameterValues = {"" + userId};

		HttpGet get = RestHelper.buildNewHttpGet(newSource + ivId + "/user", parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, null);
	}
	
	/**
	 * Sends no query parameters and uses ResultType.JSON_PARSER with no converter, so the reply is
	 * not mapped here.
	 */
	public static void userCollection(int userId, ServiceResponseListener listener) {
		HttpGet get = RestHelper.buildNewHttpGet("users/" + userId + "/issuevariations", null, null);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * The keys here are lowercase page and pagesize, unlike topComics, which sends pageSize and
	 * page.
	 */
	public static void userCollectionWithPaging(int userId, int page, int pageSize, ServiceResponseListener listener) {
		String[] parameterNames = {"page", "pagesize"};
		String[] parameterValues = {"" + page, "" + pageSize};

		HttpGet get = RestHelper.buildNewHttpGet("users/" + userId + "/issuevariations", parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_PARSER, listener, null);
	}
	
	/**
	 * isFree goes out as the text "true" or "false"; userId 5, free, pageSize 10, page 1 send
	 * userId=5, free=true, pageSize=10, page=1 to IssueVariations/Top.
	 */
	public static void topComics(boolean isFree, int pageSize, int pageNo, int userId, ServiceResponseListener listener) {
		String[] parameterNames = {"userId", "free", "pageSize", "page"};
		String[] parameterValues = {"" + userId, Boolean.toString(isFree), "" + pageSize, "" + pageNo};
		
		HttpGet get = RestHelper.buildHttpGet(source + "Top", parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new ComicsListPagedModelConverter());
	}
	
	/**
	 * Reviews are read from RatingReview/Find rather than the IssueVariations path, filtered by
	 * user and variation, one page at a time.
	 */
	public static void findUserReview(int ivId, int pageNo, int pageSize, int userId, ServiceResponseListener listener) {
		String service = "RatingReview/Find";
		String[] parameterNames = {"userId", "issueVariationId", "pageSize", "page"};
		String[] parameterValues = {"" + userId, "" + ivId, "" + pageSize, "" + pageNo};
		
		HttpGet get = RestHelper.buildHttpGet(service, parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new ReviewsConverter());
	}
	
	/**
	 * The four scores are sent as strings, so overall 4 becomes "4"; reviewText is added only when
	 * comments is non-null, and the entity is declared as application/json in UTF-8.
	 */
	public static void review(int ivId, int overall, int story, int art, int cover, String comments, int userId, ServiceResponseListener listener) {
		JSONObject jsonHolder = new JSONObject();
		String service = "RatingReview/";
		
		try {
			jsonHolder.put("userId", userId);
			jsonHolder.put("issueVariationId", ivId);
			
			jsonHolder.put("overall", overall + "");  
			jsonHolder.put("story", story + "");  
			jsonHolder.put("art", art + "");  
			jsonHolder.put("cover", cover + "");  
			
			if(comments != null) {
				jsonHolder.put("reviewText", comments);  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity postEntity = null;
		try {
			postEntity = new StringEntity(jsonHolder.toString(), "application/json", "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		
		HttpPost post = RestHelper.buildHttpPost(service, postEntity, null, null);
		RestHelper.makeServiceCall(post, RestHelper.ResultType.JSON_OBJECT, listener, new RestHelper.ResponseStatusConverter());
	}
	
	/**
	 * Logs the raw input at debug level, then maps only the first element of a JSON array; an
	 * empty array or non-array input gives null. toString runs before the try, so a null input
	 * throws instead of returning null.
	 */
	public static class IssueVariationModelConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			IssueVariation converted;
			
			Log.d("bravelix", toConvert.toString());
			
			try {
				JSONArray ivArray = (JSONArray) toConvert;
				converted = convertIV(ivArray.getJSONObject(0));
			} catch(Exception e) {
				Log.e(TAG, "IssueVariationModelConverter exception: " + e.toString());
				converted = null;
			}
			return converted;
		}
	}
	
	/**
	 * Maps every array element through convertIV; an unmappable element becomes a null entry,
	 * while a failure on the array itself nulls the whole result.
	 */
	public static class IssueVariationCollectionConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			IssueVariation[] converted;
			
			try {
				JSONArray inArray = (JSONArray) toConvert;
				converted = new IssueVariation[inArray.length()];
				
				for(int i = 0; i < inArray.length(); i++) {
					converted[i] = convertIV(inArray.getJSONObject(i));
				}
			} catch(Exception e) {
				Log.e(TAG, "IssueVariationCollectionConverter exception: " + e.toString());
				converted = null;
			}
			return converted;
		}
	}
	
	/**
	 * Nearly every field uses a throwing getter, so one missing or mistyped key nulls the whole
	 * IssueVariation. AvailableForPlatform and Promotional become true only when equal to 1, so 0
	 * or 2 give false; ratings and cost are read as double and narrowed to float.
	 */
	public static IssueVariation convertIV(JSONObject toConvert) {
		IssueVariation converted;
		
		try {
			converted = new IssueVariation();
			converted.id = toConvert.getInt("IssueVariationId");
			converted.artRating = (float) toConvert.getDouble("Art");
			converted.availableForPlatform = (toConvert.getInt("AvailableForPlatform") == 1) ? true : false;
			converted.blurb = toConvert.getString("Blurb");
			converted.comicId = toConvert.getInt("ComicId");
			converted.cost = (float) toConvert.getDouble("Cost");
			converted.coverDate = JSONHelper.getDate(toConvert.getString("CoverDate"), false);
			converted.coverDescription = toConvert.getString("CoverDescription");
			converted.coverLarge = toConvert.getString("Large");
			converted.coverMedium = toConvert.getString("Medium");
			converted.coverOriginal = toConvert.getString("Original");
			converted.coverRating = (float) toConvert.getDouble("Cover");
			converted.coverThumb = toConvert.getString("Thumb");
			converted.coverSmall = toConvert.getString("Small");
			converted.extraInfo = toConvert.getString("ExtraInfo");
			converted.issueCoverId = toConvert.getInt("IssueCoverId");
			converted.issueId = toConvert.getInt("IssueId");
			converted.issueNumber = toConvert.getString("IssueNumber");
			converted.issueVariationTypeId = toConvert.getInt("IssueVariationTypeId");
			converted.mobileDownloadPath = toConvert.getString("MobileDownloadLocation");
			converted.numPages = toConvert.getInt("NoPages");
			converted.overallRating = (float) toConvert.getDouble("Overall");
			converted.promo = (toConvert.getInt("Promotional") == 1) ? true : false;
			converted.regionId = toConvert.getInt("RegionId");

			converted.releaseDate = JSONHelper.getDate(toConvert.getString("ReleaseDate"), false);
			converted.sequence = toConvert.getInt("Sequence");
			converted.status = toConvert.getInt("Status");
			converted.storyRating = (float) toConvert.getDouble("Story");
			converted.title = toConvert.getString("Title");

			// Creatives is optional: when absent or null the field keeps its default, and each
			// entry convertCrea cannot map is stored as null.
			if(!toConvert.isNull("Creatives")) {
				JSONArray creaJson = toConvert.getJSONArray("Creatives");
				converted.creatives = new Creative[creaJson.length()];
				
				for(int i = 0; i < creaJson.length(); i++) {
					converted.creatives[i] = convertCrea(creaJson.getJSONObject(i));
				}
			}
			
			// Publisher arrives as an array and only its first object is used; a missing or empty
			// array throws and nulls the whole variation.
			JSONArray pubJson = toConvert.getJSONArray("Publisher");
			converted.publisher = convertPub(pubJson.getJSONObject(0));
			converted.webUrl = toConvert.getString("WebUrl");
			converted.shortWebUrl = toConvert.getString("ShortWebUrl");
		} catch(Exception e) {
			Log.e(TAG, "IssueVariationModelConverter exception: " + e.toString());
			converted = null;
		}
		
		return converted;
	}
	
	/**
	 * Avatar is optional and the other fields are required; a failure returns null for this
	 * creative only, and convertIV stores that null without failing.
	 */
	public static Creative convertCrea(JSONObject toConvert) {
		Creative converted;
		try {
			converted = new Creative();
			
			converted.id = toConvert.getInt("CreativeId");
			if(!toConvert.isNull("Avatar")) {
				converted.avatar = toConvert.getString("Avatar");
			}
			converted.extraInfo = toConvert.getString("ExtraInfo");
			converted.firstname = toConvert.getString("Forename");
			converted.lastname = toConvert.getString("Surname");
			converted.type = toConvert.getInt("Type");
			converted.typeDescription = toConvert.getString("TypeDescription");
		} catch(Exception e) {
			Log.e(TAG, "IssueVariationModelConverter exception converting Creative: " + e.toString());
			converted = null;
		}
		return converted;
	}

	/**
	 * All five fields are required, with the name read from the key "Nom"; a failure returns null,
	 * which convertIV stores as the publisher.
	 */
	public static Publisher convertPub(JSONObject toConvert) {
		Publisher converted;
		
		try {
			converted = new Publisher();
			converted.id = toConvert.getInt("PublisherId");
			converted.logo = toConvert.getString("Logo");
			converted.name = toConvert.getString("Nom");
			converted.numComics = toConvert.getInt("NumberOfComics");
			converted.numIssues = toConvert.getInt("NumberOfIssues");
		} catch(Exception e) {
			Log.e(TAG, "IssueVariationModelConverter exception converting Publisher: " + e.toString());
			converted = null;
		}
		
		return converted;
	}
	
	/**
	 * Expects an object with paging counters and a Data array; one bad Data item becomes a null
	 * slot, while a missing counter or Data key nulls the whole page.
	 */
	private static class ComicsListPagedModelConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			ComicsListPaged converted;
			
			try {
				converted = new ComicsListPaged();
				
				JSONObject inObject = (JSONObject) toConvert;
				converted.currentPage = inObject.getInt("CurrentPage");
				converted.numPages = inObject.getInt("NumberOfPages");
				converted.totalNumItems = inObject.getInt("TotalNumberOfItems");
				
				JSONArray ivsJson = inObject.getJSONArray("Data");
				
				converted.comics = new IssueVariation[ivsJson.length()];
				
				for(int i = 0; i < ivsJson.length(); i++) {
					converted.comics[i] = convertIV(ivsJson.getJSONObject(i));
				}
			} catch(Exception e) {
				Log.e(TAG, "ComicsListPagedModelConverter exception: " + e.toString());
				converted = null;
			}
			
			return converted;
		}
	}
	
	private static class ReviewsConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			Review[] converted;
			
			try {
				JSONArray inArray = (JSONArray) toConvert;
				converted = new Review[inArray.length()];
				
				for(int i = 0; i < inArray.length(); i++) {
					converted[i] = convertReview(inArray.getJSONObject(i));
				}
			} catch(Exception e) {
				Log.e(TAG, "ReviewsConverter exception: " + e.toString());
				converted = null;
			}
			return converted;
		}
		
		/**
		 * Ratings are rounded through float to the nearest integer, so 3.5 becomes 4 and 2.4
		 * becomes 2; the overall score comes from OverallIssue. A JSON null Review gives null
		 * comments, while the other keys are required.
		 */
		public Review convertReview(JSONObject toConvert) {
			Review converted;
			
			try {
				converted = new Review();
				converted.id = toConvert.getInt("Id");
				converted.userId = toConvert.getInt("ClientUserId");
				converted.ivId = toConvert.getInt("IssueVariationId");
				converted.art = Math.round((float) toConvert.getDouble("Art"));
				converted.cover = Math.round((float) toConvert.getDouble("Cover"));
				converted.overall = Math.round((float) toConvert.getDouble("OverallIssue"));
				converted.story = Math.round((float) toConvert.getDouble("Story"));
				
				if(!toConvert.isNull("Review")) {
					converted.comments = toConvert.getString("Review");
				} else {
					converted.comments = null;
				}
				
			} catch(Exception e) {
				Log.e(TAG, "ReviewsConverter exception converting Review: " + e.toString());
				converted = null;
			}
			
			return converted;
		}
	}
}
