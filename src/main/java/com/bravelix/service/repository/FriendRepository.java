/*
 * Sends friend requests, acceptances and deletions to a remote service and fetches a user's friend
 * list. The three write methods each build a JSON body with two user ids plus an apiKey from
 * RestHelper.getDevice(), wrap it in a StringEntity and post it under the Friends/ prefix with
 * ResponseStatusConverter. The two read methods GET Users/{id}/Friends, the second adding paging,
 * and map the reply with FriendsCollectionModelConverter. Nothing is returned; results reach the
 * caller through the listener given to RestHelper.makeServiceCall.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.community.Friend;
import com.bravelix.service.helper.IModelConverter;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRepository {
	
	/**
	 * Each write method appends an action name to this prefix, so requestFriend posts to
	 * Friends/Request.
	 */
	public static final String source = "Friends/";
	private static final String TAG = "FriendRepository";
	
	/**
	 * A JSONException from put is only printed, and the request is still sent with whatever fields
	 * were added before it.
	 */
	public static void requestFriend(int userId, int friendId, ServiceResponseListener listener) {
		String service = source + "Request";
		
		JSONObject jsonHolder = new JSONObject();
		try {
			jsonHolder.put("userId", userId);
			jsonHolder.put("requestedFriendId", friendId);
			jsonHolder.put("apiKey", RestHelper.getDevice().valueOf());  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity postEntity = null;
		try {
			// If this constructor throws, postEntity stays null and that null is what
			// buildHttpPost receives.
			postEntity = new StringEntity(jsonHolder.toString());
		} catch (UnsupportedEncodingException e) {}
		
		HttpPost post = RestHelper.buildHttpPost(service, postEntity, null, null);
		RestHelper.makeServiceCall(post, RestHelper.ResultType.JSON_OBJECT, listener, new RestHelper.ResponseStatusConverter());
	}
	
	/**
	 * The accepting user goes in as "you" and the sender as "friendRequestor", keys that differ
	 * from requestFriend's body.
	 */
	public static void acceptFriend(int userId, int requestorId, ServiceResponseListener listener) {
		String service = source + "Accept";
		
		JSONObject jsonHolder = new JSONObject();
		try {
			jsonHolder.put("you", userId);
			jsonHolder.put("friendRequestor", requestorId);
			jsonHolder.put("apiKey", RestHelper.getDevice().valueOf());  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity postEntity = null;
		try {
			postEntity = new StringEntity(jsonHolder.toString());
		} catch (UnsupportedEncodingException e) {}
		
		HttpPost post = RestHelper.buildHttpPost(service, postEntity, null, null);
		RestHelper.makeServiceCall(post, RestHelper.ResultType.JSON_OBJECT, listener, new RestHelper.ResponseStatusConverter());
	}
	
	public static void deleteFriend(int userId, int friendUserId, ServiceResponseListener listener) {
		String service = source + "Delete";
		
		JSONObject jsonHolder = new JSONObject();
		try {
			jsonHolder.put("userId", userId);
			jsonHolder.put("friendUserId", friendUserId);
			jsonHolder.put("apiKey", RestHelper.getDevice().valueOf());  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity postEntity = null;
		try {
			postEntity = new StringEntity(jsonHolder.toString());
		} catch (UnsupportedEncodingException e) {}
		
		HttpPost post = RestHelper.buildHttpPost(service, postEntity, null, null);
		RestHelper.makeServiceCall(post, RestHelper.ResultType.JSON_OBJECT, listener, new RestHelper.ResponseStatusConverter());
	}
	
	public static void findFriends(int id, ServiceResponseListener listener) {
		// The id is sent twice, in the path and as the requestor parameter, so id 7 targets
		// Users/7/Friends with requestor=7.
		String service = "Users/" + id + "/Friends";
		String[] parameterNames = {"requestor"};
		String[] parameterValues = {"" + id};
		
		HttpGet get = RestHelper.buildHttpGet(service, parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new FriendsCollectionModelConverter());
	}
	
	/**
	 * Names and values are paired by index, so userId 7, pageNo 2, pageSize 20 send requestor=7,
	 * pageSize=20, page=2.
	 */
	public static void findFriends(int userId, int pageNo, int pageSize, ServiceResponseListener listener) {
		String service = "Users/" + userId + "/Friends";
		String[] parameterNames = {"requestor", "pageSize", "page"};
		String[] parameterValues = {"" + userId, "" + pageSize, "" + pageNo};
		
		HttpGet get = RestHelper.buildHttpGet(service, parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new FriendsCollectionModelConverter());
	}
	
	/**
	 * A non-array input, or a failure reading an element, makes the whole result null; an element
	 * convertFriend cannot map becomes only a null entry.
	 */
	private static class FriendsCollectionModelConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			Friend[] converted;
			try {
				JSONArray inArray = (JSONArray) toConvert;
				converted = new Friend[inArray.length()];
				
				for(int i = 0; i < inArray.length(); i++) {
					converted[i] = convertFriend(inArray.getJSONObject(i));
				}
				
			} catch(Exception e) {
				Log.e(TAG, "FriendsCollectionModelConverter exception: " + e.toString());
				converted = null;
			}
			
			return converted;
		}
		
		/**
		 * Every field uses a throwing getter, so one missing or mistyped key nulls the whole
		 * Friend rather than leaving it partly filled.
		 */
		private Friend convertFriend(JSONObject toConvert) {
			Friend converted;
			try {
				converted = new Friend();
				
				converted.userId = toConvert.getInt("FriendUserId");
				converted.friendId = toConvert.getInt("FriendId");
				converted.avatar = toConvert.getString("Avatar");
				converted.firstname = toConvert.getString("Forename");
				converted.lastname = toConvert.getString("Surname");
				converted.location = toConvert.getString("Location");
				converted.approved = toConvert.getBoolean("Approved");
				converted.blocked = toConvert.getBoolean("Blocked");
				converted.onlyFollowing = toConvert.getBoolean("OnlyFollowing");
				converted.requested = toConvert.getBoolean("Requested");
			} catch(Exception e) {
				Log.e(TAG, "UserModelConverter exception: " + e.toString());
				converted = null;
			}
			
			return converted;
		}
	}
}
