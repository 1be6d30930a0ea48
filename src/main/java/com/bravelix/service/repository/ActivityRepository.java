/*
 * Builds activity-stream queries and reading-progress posts and decodes their replies into
 * activity models. Stream queries are GETs whose URLs RestHelper assembles. The flat streams are
 * buffered as a JSON array and mapped element by element through convertActivity, while the
 * grouped stream is read with a streaming parser into ActivityGrouped items. The three reading
 * calls post a JSON body with the user, current device and position, and give the listener the
 * parsed reply unconverted. Each call blocks until the listener has been called.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.community.ActivityGrouped;
import com.bravelix.model.community.ActivityModel;
import com.bravelix.model.community.Scope;
import com.bravelix.service.helper.IModelConverter;
import com.bravelix.service.helper.JSONHelper;
import com.bravelix.service.helper.JsonParserUtil;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.helper.RestHelper.ResultType;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRepository {
	
	private static final String TAG = "ActivityRepository";

	public static final String source = "Activities/";

	/**
	 * Used with JSON_OBJECT: it turns a JSON array into an ActivityModel[] of the same length, and
	 * returns null if the input is not an array or an element is not an object.
	 */
	private static class ActivityModelCollectionConverter implements IModelConverter
	{

		@Override
		public Object convert(Object toConvert) {
			ActivityModel[] collection = null;
			try
			{
				JSONArray jsonArray = (JSONArray) toConvert;
				collection = new ActivityModel[jsonArray.length()];

				for(int i = 0; i < jsonArray.length(); i++) {
					// convertActivity catches its own errors and returns null, so a bad element
					// leaves a null slot instead of failing the array.
					collection[i] = convertActivity(jsonArray.getJSONObject(i));					
				}
				
				return collection;
			}
			catch(Exception exException) 
			{
				Log.e(TAG,"ActivityModelCollectionConverter exception: " + exException.toString());
				collection = null;
			}
			return collection;
		}
	}
	
	/**
	 * Used with JSON_PARSER, so it receives a parser positioned before the first token, and
	 * RestHelper closes the stream after it returns.
	 */
	private static class ActivityGroupCollectionConverter implements IModelConverter
	{

		@Override
		public Object convert(Object toConvert) {
			ArrayList<ActivityGrouped> activities = null;
			if(toConvert == null)
			{
				return null;
			}
			JsonParser jp = (JsonParser) toConvert ;
			activities = new ArrayList<ActivityGrouped>();
			try
			{
				// Consumes the opening START_ARRAY. Each later nextToken must land on an element's
				// start or on END_ARRAY, which needs parseActivityGrouped to stop on the last
				// token of the element it read.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					ActivityGrouped ag = JsonParserUtil.parseActivityGrouped(jp);
				    // Null items are dropped, so the list can be shorter than the array; an
				    // exception discards everything read and returns null.
				    if(ag != null) {
				    	activities.add(ag);
				    }
				}
				jp.close();
				return activities;
			}
			catch(Exception exException) 
			{
				Log.e(TAG,"ActivityGroupCollectionConverter exception: " + exException.toString());
				activities = null;
			}
			return activities;
		}
	}

	/**
	 * The page is anchored at currentDate, read in the default time zone. getYear counts from 1900
	 * and getMonth from zero, so both are shifted; month index 0 is sent as 1. params and values
	 * must stay aligned by index, and this stream sends friend and follower as false.
	 */
	public static void findPublicStreamByUserId(int userId, int pageSize, int page, Date currentDate, ServiceResponseListener listener)
	{
		final String service = source + "AllData";
		final String[] params = {"pageSize", "page", "year", "month", "day", "hour", "minute", "seconds", "friend", "follower", "userId"};
		final String[] values = {pageSize+"", page+"", (currentDate.getYear()+1900)+"", (currentDate.getMonth()+1)+"", currentDate.getDate()+"",
				currentDate.getHours()+"", currentDate.getMinutes()+"", currentDate.getSeconds()+"", "false", "false", userId+""};
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		ResultType resultType = ResultType.JSON_OBJECT;
		IModelConverter converter = new ActivityModelCollectionConverter();
		RestHelper.makeServiceCall(httpGet, resultType, listener, converter);
	}

	/**
	 * Differs from findPublicStreamByUserId only in sending friend and follower as true.
	 */
	public static void findFriendStreamByUserId(int userId, int pageSize, int page, Date currentDate, ServiceResponseListener listener)
	{
		final String service = source + "AllData";
		final String[] params = {"pageSize", "page", "year", "month", "day", "hour", "minute", "seconds", "friend", "follower", "userId"};
		final String[] values = {pageSize+"", page+"", (currentDate.getYear()+1900)+"", (currentDate.getMonth()+1)+"", currentDate.getDate()+"",
				currentDate.getHours()+"", currentDate.getMinutes()+"", currentDate.getSeconds()+"", "true", "true", userId+""};
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		ResultType resultType = ResultType.JSON_OBJECT;
		IModelConverter converter = new ActivityModelCollectionConverter();
		RestHelper.makeServiceCall(httpGet, resultType, listener, converter);
	}

	/**
	 * The listener gets an ArrayList of ActivityGrouped, or null when parsing fails; scope is sent
	 * as its toString text.
	 */
	public static void findStreamByUserIdGrouped(int userId, int pageSize, int page, Scope scope, ServiceResponseListener listener)
	{
		final String service = source + "Grouped";
		final String[] params = {"userId", "pageSize", "page", "scope"};
		final String[] values = {userId+"", pageSize+"", page+"", scope.toString()+""};
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		ResultType resultType = ResultType.JSON_PARSER;
		IModelConverter converter = new ActivityGroupCollectionConverter();
		RestHelper.makeServiceCall(httpGet, resultType, listener, converter);
	}

	/**
	 * deviceId comes from RestHelper's shared device, so setDevice must run first for another
	 * device to be reported. With no converter the listener gets the JSONObject or JSONArray, or
	 * null for an empty reply.
	 */
	public static void startReading(int userId, int ivId, int pageNumber, int panelNumber, ServiceResponseListener listener) {
		final String service = source + "StartReading";

		StringEntity entity = null;
		JSONObject holder = new JSONObject();

		try {
			holder.put("userId", userId);
			holder.put("deviceId", RestHelper.getDevice().valueOf());
			holder.put("issueVariationId", ivId);
			holder.put("pageNumber", pageNumber);
			holder.put("panelNumber", panelNumber);
		}
		catch (JSONException e) {

			// A failed put leaves holder with only the fields added before it, and the request is
			// still sent.
			e.printStackTrace();
		}

		try {
			entity = new StringEntity(holder.toString());
		}
		catch (UnsupportedEncodingException e) {
		}

		// If the entity could not be built it stays null, and buildHttpPost sends the POST with no
		// body.
		HttpPost httpPost = RestHelper.buildHttpPost(service, entity, null, null);
		RestHelper.makeServiceCall(httpPost,  ResultType.JSON_OBJECT, listener, null);
	}

	/**
	 * Same body as startReading plus duration.
	 */
	public static void stopReading(int userId, int ivId, int pageNumber, int panelNumber, int duration, ServiceResponseListener listener) {
		final String service = source + "EndReading";

		StringEntity entity = null;
		JSONObject holder = new JSONObject();

		try {
			holder.put("userId", userId);
			holder.put("deviceId", RestHelper.getDevice().valueOf());
			holder.put("duration", duration);
			holder.put("issueVariationId", ivId);
			holder.put("pageNumber", pageNumber);
			holder.put("panelNumber", panelNumber);
		}
		catch (JSONException e) {

			e.printStackTrace();
		}

		try {
			entity = new StringEntity(holder.toString());
		}
		catch (UnsupportedEncodingException e) {
		}

		HttpPost httpPost = RestHelper.buildHttpPost(service, entity, null, null);
		RestHelper.makeServiceCall(httpPost,  ResultType.JSON_OBJECT, listener, null);
	}

	/**
	 * Same body as stopReading, sent to ReadComplete.
	 */
	public static void readComplete(int userId, int ivId, int pageNumber, int panelNumber, int duration, ServiceResponseListener listener) {
		final String service = source + "ReadComplete";

		StringEntity entity = null;
		JSONObject holder = new JSONObject();

		try {
			holder.put("userId", userId);
			holder.put("deviceId", RestHelper.getDevice().valueOf());
			holder.put("duration", duration);
			holder.put("issueVariationId", ivId);
			holder.put("pageNumber", pageNumber);
			holder.put("panelNumber", panelNumber);
		}
		catch (JSONException e) {

			e.printStackTrace();
		}

		try {
			entity = new StringEntity(holder.toString());
		}
		catch (UnsupportedEncodingException e) {
		}

		HttpPost httpPost = RestHelper.buildHttpPost(service, entity, null, null);
		RestHelper.makeServiceCall(httpPost,  ResultType.JSON_OBJECT, listener, null);
	}

	/**
	 * Only Id is required: getInt throws when it is missing, and the catch then returns null for
	 * the whole activity. Every other field is copied only when it is present and not JSON null,
	 * so absent fields keep ActivityModel's defaults.
	 */
	public static ActivityModel convertActivity(final Object toConvert)
	{
		ActivityModel activity = new ActivityModel();

		try
		{
			JSONObject jsonToConvert = (JSONObject) toConvert;
			activity.id = jsonToConvert.getInt("Id");
			if(!jsonToConvert.isNull("ActionReferenceId"))
			{
				activity.actionRefId = jsonToConvert.getInt("ActionReferenceId");
			}
			if(!jsonToConvert.isNull("ActivityGroupId"))
			{
				activity.groupId = jsonToConvert.getInt("ActivityGroupId");
			}
			if(!jsonToConvert.isNull("ActivityType"))
			{
				activity.type = jsonToConvert.getInt("ActivityType");
			}
			if(!jsonToConvert.isNull("ClientUserId"))
			{
				activity.userId = jsonToConvert.getInt("ClientUserId");
			}
			if(!jsonToConvert.isNull("Date"))
			{
				activity.date = JSONHelper.getDate(jsonToConvert.getString("Date"), false);
			}
			if(!jsonToConvert.isNull("Details"))
			{
				activity.details = jsonToConvert.getString("Details");
			}
			if(!jsonToConvert.isNull("DeviceId"))
			{
				activity.deviceId = jsonToConvert.getInt("DeviceId");;
			}
			if(!jsonToConvert.isNull("Duration"))
			{
				activity.duration = jsonToConvert.getInt("Duration");
			}
			if(!jsonToConvert.isNull("IssueVariationId"))
			{
				activity.issueVariationId = jsonToConvert.getInt("IssueVariationId");
			}
			if(!jsonToConvert.isNull("PageNumber"))
			{
				activity.pageNumber = jsonToConvert.getInt("PageNumber");
			}
			if(!jsonToConvert.isNull("PrivacyLevel"))
			{
				activity.privacyLevel = jsonToConvert.getInt("PrivacyLevel");
			}
			if(!jsonToConvert.isNull("AvatarPublic"))
			{
				activity.avatarPublic = jsonToConvert.getString("AvatarPublic");;
			}
			if(!jsonToConvert.isNull("AvatarFriend"))
			{
				activity.avatarFriend = jsonToConvert.getString("AvatarFriend");;
			}
			if(!jsonToConvert.isNull("ForeName"))
			{
				activity.forename = jsonToConvert.getString("ForeName");;
			}
			if(!jsonToConvert.isNull("Surname"))
			{
				activity.surname = jsonToConvert.getString("Surname");;
			}
			if(!jsonToConvert.isNull("IssueVariation"))
			{
				// getJSONObject throws if the value is not an object, and any exception here or
				// from convertIV voids the activity.
				activity.iv = IssueVariationRepository.convertIV(jsonToConvert.getJSONObject("IssueVariation"));
			}
		}
		catch(Exception exException) 
		{
			Log.e(TAG,"ActivityModelCollectionConverter exception: " + exException.toString());
			activity = null;
		}
		return activity;
	}
}
