/*
 * Wraps the user web service. Each static method builds a path under the "Users/" prefix and puts
 * its arguments either in a JSON POST body or in GET query parameters through RestHelper. It then
 * hands the request to RestHelper.makeServiceCall with the caller's listener and a converter.
 * Calls that only report a status use RestHelper.ResponseStatusConverter, user lookups use
 * UserModelConverter to build a ClientUser from a JSON object, and the collection count uses
 * ConverToInt on a plain string response. Every method is void and the class keeps no state beyond
 * its constants, so calls need no particular order.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.community.ClientUser;
import com.bravelix.model.community.ClientUserType;
import com.bravelix.model.community.ProviderType;
import com.bravelix.service.helper.IModelConverter;
import com.bravelix.service.helper.JSONHelper;
import com.bravelix.service.helper.RestHelper;
import com.bravelix.service.helper.ServiceResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRepository {

    /**
     * Tags only the error log written by UserModelConverter.
     */
    private static final String TAG = "UserRepository";
    /**
     * Prefix of every service path built here; id-based calls append the id directly, so userId 42
     * gives "Users/42".
     */
    public static final String source = "Users/";

    public static void login(String username, String password, ServiceResponseListener listener) {
        String service = source + URLEncoder.encode(username.replaceAll(" ", "")) + "/Logon";
        JSONObject holder = new JSONObject();
        try {
            holder.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            // The body is explicitly labelled application/json in UTF-8, as in createAccount.
            entity = new StringEntity(holder.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        HttpPost httppost = RestHelper.buildHttpPost(service, entity, null, null);

        RestHelper.makeServiceCall(httppost, RestHelper.ResultType.JSON_OBJECT, listener,
                new RestHelper.ResponseStatusConverter());
    }

    /**
     * Registers a full account at "Users/AddLowFatCountryId"; countryId is always sent as 1 and
     * sendWelcomeEmail as true, whatever the caller passes.
     */
    public static void createAccount(String email, String firstname, String surname,
            String password, ServiceResponseListener listener) {

        JSONObject holder = new JSONObject();
        String service = source + "AddLowFatCountryId";

        try {
            holder.put("countryId", 1);
            holder.put("sendWelcomeEmail", true);
            holder.put("email", email);
            holder.put("forename", firstname);
            holder.put("surname", surname);
            holder.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(holder.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        HttpPost httppost = RestHelper.buildHttpPost(service, entity, null, null);

        RestHelper.makeServiceCall(httppost, RestHelper.ResultType.JSON_OBJECT, listener,
                new RestHelper.ResponseStatusConverter());
    }

    /**
     * Creates an account tied only to a device identifier, posted to "Users/AddShell" with
     * provider type AndroidDevice and country 1.
     */
    public static void createAccountUsingDeviceId(String deviceId, ServiceResponseListener listener) {
        JSONObject holder = new JSONObject();
        String service = source + "AddShell";

        try {
            holder.put("countryId", 1);
            holder.put("providerTypeId", ProviderType.AndroidDevice.toString());
            holder.put("providerIdentifier", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            // The one-argument StringEntity leaves content type and charset to the library
            // defaults, so this body is not labelled application/json as the login body is.
            entity = new StringEntity(holder.toString());
        } catch (UnsupportedEncodingException e) {
        }
        HttpPost httppost = RestHelper.buildHttpPost(service, entity, null, null);

        RestHelper.makeServiceCall(httppost, RestHelper.ResultType.JSON_OBJECT, listener,
                new RestHelper.ResponseStatusConverter());
    }

    /**
     * Both ids travel as query parameters on a GET; the names and values arrays are paired by
     * index, so 7 and 12 give bravelixUserId=7 and shellUserId=12.
     */
    public static void mergeUserShellAccount(int bravelixUserId, int shellUserId,
            ServiceResponseListener listener) {
        String service = source + "MergeAccounts";
        String[] params = new String[] {
                "bravelixUserId", "shellUserId"
        };
        String[] values = new String[] {
                bravelixUserId + "", shellUserId + ""
        };
        HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);
        RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, listener,
                new RestHelper.ResponseStatusConverter());
    }

    /**
     * Uses the same endpoint as findUserBySocialId but fixes the provider type to AndroidDevice;
     * UserModelConverter turns the reply into a ClientUser.
     */
    public static void findUserByDeviceId(String deviceId, ServiceResponseListener listener) {
        String service = source + "FindByProviderIdentifierOrEmail";
        String[] params = new String[] {
                "providerTypeId", "providerIdentifier"
        };
        String[] values = new String[] {
                ProviderType.AndroidDevice.toString() + "", deviceId
        };
        HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);
        RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, listener,
                new UserModelConverter());
    }

    public static void findUserBySocialId(String socialId, String socialTypeId,
            ServiceResponseListener listener) {
        String service = source + "FindByProviderIdentifierOrEmail";
        // The parameter order differs from findUserByDeviceId, which does not matter because each
        // name is paired with the value at the same index.
        String[] params = new String[] {
                "providerIdentifier", "providerTypeId"
        };
        String[] values = new String[] {
                socialId, socialTypeId
        };
        HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);
        RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, listener,
                new UserModelConverter());
    }

    /**
     * Posts a partial body to the user's own path; userId 42 gives "Users/42" with only
     * providerIdentifier set.
     */
    public static void updateDeviceId(int userId, String deviceId,
            ServiceResponseListener listener) {
        String service = source + userId;
        JSONObject holder = new JSONObject();
        try {
            holder.put("providerIdentifier", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(holder.toString());
        } catch (UnsupportedEncodingException e) {
        }
        HttpPost httpPost = RestHelper.buildHttpPost(service, entity, null, null);
        
        RestHelper.makeServiceCall(httpPost, RestHelper.ResultType.JSON_OBJECT, listener,
                new RestHelper.ResponseStatusConverter());
    }

    public static void updateUserPic(int userId, String thumbnail, boolean privateOnly,
            ServiceResponseListener listener) {
        String service = source + userId;
        JSONObject holder = new JSONObject();
        try {
            holder.put("avatarFriend", thumbnail);
            // avatarFriend is always set, while avatarPublic is added only when privateOnly is
            // false, so a private-only update leaves the public field out of the body.
            if (!privateOnly) {
                holder.put("avatarPublic", thumbnail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(holder.toString());
        } catch (UnsupportedEncodingException e) {
        }
        HttpPost httpPost = RestHelper.buildHttpPost(service, entity, null, null);
        
        RestHelper.makeServiceCall(httpPost, RestHelper.ResultType.JSON_OBJECT, listener,
                new RestHelper.ResponseStatusConverter());
    }

    /**
     * The email goes in a query parameter rather than in the path, unlike the username in login.
     */
    public static void findByEmailAddress(String email, ServiceResponseListener listener) {
        String service = source + "FindByEmail";
        String[] params = new String[] {
                "email"
        };
        String[] values = new String[] {
                email
        };
        HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);
        RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, listener,
                new UserModelConverter());
    }

    /**
     * Both query arrays are null, so the id alone forms the path after the prefix.
     */
    public static void findById(int userId, ServiceResponseListener listener) {
        HttpGet httpGet = RestHelper.buildHttpGet(source + userId, null, null);
        RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, listener,
                new UserModelConverter());
    }

    /**
     * The count comes back as plain text (ResultType.STRING) rather than JSON, which is why
     * ConverToInt is used instead of a JSON converter.
     */
    public static void countUserCollection(int userId, ServiceResponseListener listener) {
        String service = source + userId + "/IssueVariationCount";
        HttpGet httpGet = RestHelper.buildHttpGet(service, null, null);
        RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.STRING, listener,
                new ConverToInt());
    }
    
    /**
     * Parses the string reply as an int, and any parse failure yields -1: "15" gives 15, while "
     * 15", "n/a" or null give -1, because parseInt does not trim.
     */
    private static class ConverToInt implements IModelConverter {
        @Override
        public Object convert(Object toConvert) {
            String resValue = (String)toConvert;
            int res = -1;
            try {
                res = Integer.parseInt(resValue);
            } catch (Exception ignore) {}
            
            return res;
        }
    }
    
    /**
     * Builds a ClientUser all-or-nothing: every key read below must be present with a convertible
     * value, otherwise the first failure is logged and null is returned instead of a partly filled
     * user.
     */
    private static class UserModelConverter implements IModelConverter {

        @Override
        public Object convert(Object toConvert) {
            ClientUser user = new ClientUser();
            try {
                JSONObject jsonToConvert = (JSONObject) toConvert;
                user.id = jsonToConvert.getInt("Id");
                user.email = jsonToConvert.getString("Email");
                user.firstname = jsonToConvert.getString("Forename");
                user.lastname = jsonToConvert.getString("Surname");
                user.gender = jsonToConvert.getBoolean("Gender");

                // All three date fields (DateOfBirth, LastLogIn, SignupDate) go through
                // JSONHelper.getDate with the same false flag.
                user.dateOfBirth = JSONHelper.getDate(jsonToConvert.getString("DateOfBirth"), false);
                user.avatarFriend = jsonToConvert.getString("AvatarFriend");
                user.avatarPublic = jsonToConvert.getString("AvatarPublic");
                user.aboutMe = jsonToConvert.getString("AboutMe");
                user.bio = jsonToConvert.getString("Bio");
                user.myGames = jsonToConvert.getString("MyGames");
                user.myMovies = jsonToConvert.getString("MyMovies");
                user.myMusic = jsonToConvert.getString("MyMusic");
                user.myTV = jsonToConvert.getString("MyTV");
                user.countryId = jsonToConvert.getInt("CountryId");
                user.location = jsonToConvert.getString("Location");
                user.question = jsonToConvert.getString("Question");
                user.answer = jsonToConvert.getString("Answer");
                user.points = jsonToConvert.getInt("Points");
                user.level = jsonToConvert.getInt("LevelAttained");
                user.levelId = jsonToConvert.getInt("LevelId");
                user.nextLevelPoints = jsonToConvert.getInt("NextLevelPoints");
                user.numFollowers = jsonToConvert.getInt("NumberOfFollowers");
                user.numFollowing = jsonToConvert.getInt("NumberOfFollowing");
                user.numFriendRequests = jsonToConvert.getInt("NumberOfFriendRequests");
                user.numFriends = jsonToConvert.getInt("NumberOfFriends");
                user.numMessages = jsonToConvert.getInt("NumberOfMessages");
                user.lastLogin = JSONHelper.getDate(jsonToConvert.getString("LastLogIn"), false);
                user.signUpDate = JSONHelper.getDate(jsonToConvert.getString("SignupDate"), false);
                // Credit is read as a string and parsed as a float, so a value that does not parse
                // also makes the whole conversion return null.
                user.credit = Float.parseFloat(jsonToConvert.getString("Credit"));
                user.userType = ClientUserType.getType(jsonToConvert.getInt("UserType"));
            } catch (Exception e) {
                Log.e(TAG, "UserModelConverter exception: " + e.toString());
                user = null;
            }
            return user;
        }
    }

}
