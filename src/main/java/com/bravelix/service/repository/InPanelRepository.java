/*
 * Fetches the in-panel comments of an issue for a user, optionally one page at a time, and maps
 * the JSON reply into InPanelComment objects. Both find methods GET the same path and differ only
 * in the extra pageNo parameter. Each passes a new CommentsCollectionConverter, which walks a JSON
 * array and hands each element to the public convertComment.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.comic.InPanelComment;
import com.bravelix.service.helper.IModelConverter;
import com.bravelix.service.helper.JSONHelper;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.helper.ServiceResponseListener;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class InPanelRepository {
	
	public static final String source = "IssuePanelComments/";
	public static final String TAG = "InPanelRepository";
	
	/**
	 * The path is source (which ends with "/"), then the issue id, then "/Comments". The user id
	 * travels as a query parameter.
	 */
	public static void findByIssueId(int userId, int issueId, ServiceResponseListener listener)  {
		String service = source + issueId + "/Comments";
		
		String[] parameterNames = {"userId"};
		String[] parameterValues = {"" + userId};

		HttpGet get = RestHelper.buildHttpGet(service, parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new CommentsCollectionConverter());
	}
	
	/**
	 * Names and values are paired by position, so userId 3, issueId 10, pageNo 2 request
	 * IssuePanelComments/10/Comments with userId=3 and pageNo=2.
	 */
	public static void findByIssueIdAndPageNo(int userId, int issueId, int pageNo, ServiceResponseListener listener)  {
		String service = source + issueId + "/Comments";
		
		String[] parameterNames = {"userId", "pageNo"};
		String[] parameterValues = {"" + userId, "" + pageNo};

		HttpGet get = RestHelper.buildHttpGet(service, parameterNames, parameterValues);
		RestHelper.makeServiceCall(get, RestHelper.ResultType.JSON_OBJECT, listener, new CommentsCollectionConverter());
	}
	
	/**
	 * A non-array input, or a failure fetching an element, makes the whole result null; a single
	 * unmappable element only yields a null entry from convertComment.
	 */
	private static class CommentsCollectionConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			InPanelComment[] converted;
			try {
				JSONArray inArray = (JSONArray) toConvert;
				converted = new InPanelComment[inArray.length()];
				
				for(int i = 0; i < inArray.length(); i++) {
					converted[i] = convertComment(inArray.getJSONObject(i));
				}
				
			} catch(Exception e) {
				Log.e(TAG, "CommentsCollectionConverter exception: " + e.toString());
				converted = null;
			}
			
			return converted;
		}
	}
	
	/**
	 * Only IssuePanelCommentId is required; each other field is read only when its key is present
	 * and not JSON null, so absent values keep the defaults of a new InPanelComment. The argument
	 * is cast, so anything but a JSONObject returns null.
	 */
	public static InPanelComment convertComment(Object toConvert) {
		InPanelComment converted;
		
		try {
			JSONObject inObject = (JSONObject) toConvert;
			converted = new InPanelComment();
			converted.id = inObject.getInt("IssuePanelCommentId");
			
			if(!inObject.isNull("AvatarPublic")) {
				converted.avatar = inObject.getString("AvatarPublic");
			}
			
			if(!inObject.isNull("ClientUserId")) {
				converted.userId = inObject.getInt("ClientUserId");
			}
			
			if(!inObject.isNull("CoOrdinate")) {
				converted.coordinate = inObject.getString("CoOrdinate");
			}
			
			if(!inObject.isNull("Comment")) {
				converted.comment = inObject.getString("Comment");
			}
			
			if(!inObject.isNull("Date")) {
				// The date string is parsed by JSONHelper.getDate with false as its second
				// argument, the same call convertIV makes for its dates.
				converted.date = JSONHelper.getDate(inObject.getString("Date"), false);
			}
			
			if(!inObject.isNull("IssueId")) {
				converted.issueId = inObject.getInt("IssueId");
			}
			
			if(!inObject.isNull("PageNo")) {
				converted.pageNo = inObject.getInt("PageNo");
			}
			
			if(!inObject.isNull("Surname")) {
				converted.surname = inObject.getString("Surname");
			}
			
			if(!inObject.isNull("UserName")) {
				converted.username = inObject.getString("UserName");
			}
			
		} catch(Exception e) {
			Log.e(TAG, "CommentsCollectionConverter exception: " + e.toString());
			converted = null;
		}
		
		return converted;
	}

}
