/*
 * Wraps the purchase-related REST calls. Each static method builds a GET or POST request through
 * RestHelper and passes it to RestHelper.makeServiceCall, along with the caller's listener and a
 * converter that maps the JSON reply to model objects. Several methods join an int array of ids
 * into one comma-separated query value. Most paths start with the shared source prefix; the two
 * user purchase calls post a JSON body to a Users/{userId} path. The nested converters produce
 * Country[], USState[], SaleInfo or PaymentCardDetails and log failures under TAG, and no state is
 * kept between calls.
 */
package com.bravelix.service.repository;

import android.util.Log;

import com.bravelix.model.ResponseStatus;
import com.bravelix.model.purchase.Country;
import com.bravelix.model.purchase.PaymentCardDetails;
import com.bravelix.model.purchase.SaleInfo;
import com.bravelix.model.purchase.SaleInfoIV;
import com.bravelix.model.purchase.TransactionType;
import com.bravelix.model.purchase.USState;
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

public class PurchaseRepository {
	/**
	 * Prefix that every non-user service name is appended to, e.g. "Purchase/" + "Countries" gives
	 * "Purchase/Countries".
	 */
	public static final String source = "Purchase/";
	/**
	 * Tag for the Log.e calls made by the nested converters.
	 */
	private static final String TAG = "PurchaseRepository";
		
	/**
	 * Sends a GET with no query parameters; the listener receives whatever CountriesConverter
	 * builds from the reply.
	 */
	public static void findCountries(ServiceResponseListener listener) {
		String service = source + "Countries";

		HttpGet httpGet = RestHelper.buildHttpGet(service, null, null);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new CountriesConverter());		
	}
	
	/**
	 * Works like findCountries but with USStatesConverter; the service name is used exactly as
	 * written.
	 */
	public static void findUSStates(ServiceResponseListener listener) {
		String service = source + "USSates";

		HttpGet httpGet = RestHelper.buildHttpGet(service, null, null);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new USStatesConverter());		
	}
	
	/**
	 * Sends userId and the joined ids as query parameters, and the reply is mapped to a
	 * ResponseStatus.
	 */
	public static void acquireFreeComic(int userId, int[] ivIds, 
			String promoCode, ServiceResponseListener listener) {
		
		String service = source + "AcquireFreeIssueVariations";
		String[] params = {"userId", "userIssueVariationIdString"};
		String ivIdsString = "";
		// For ivIds {4,7,9} this builds "4,7,9": a comma follows every id except the last, and an
		// empty array yields "".
		for (int i = 0; i < ivIds.length; i++) {
			ivIdsString += ivIds[i];		
			if (i < ivIds.length - 1) {
				ivIdsString += ",";
			}
		}	
		
		// buildHttpGet takes parallel string arrays, so the int is turned into text and values[i]
		// must line up with params[i].
		String[] values = {userId + "", ivIdsString};		
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new RestHelper.ResponseStatusConverter());
		
	}
	
	/**
	 * Asks the server to price the listed ids; virtualPayment is sent as "true" or "false" under
	 * useCredit, and SaleInfoConverter turns the reply into a SaleInfo.
	 */
	public static void getSaleTotalAmount(int userId, int[] ivIds, boolean virtualPayment, 
			String promoCode, ServiceResponseListener listener) {
		
		String service = source + "SaleTotal";
	
		String ivIdsString = "";
		for (int i = 0; i < ivIds.length; i++) {
			ivIdsString += ivIds[i];		
			if (i < ivIds.length - 1) {
				ivIdsString += ",";
			}
		}
		
		String[] params = {"userId", "userIssueVariationIdString", "useCredit", "promoCode"};		
		String[] values = {userId + "", ivIdsString, virtualPayment + "", promoCode};
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, listener, new SaleInfoConverter());
	}

	/**
	 * Posts a JSON body instead of query parameters, to a path that embeds the user, e.g. userId
	 * 42 gives "Users/42/PurchaseBundle".
	 */
	public static void acquireBundle(int userId, String issueVariationIds, float cost, int transactionId, 
			TransactionType transactionType, ServiceResponseListener listener) {
		
		JSONObject holder = new JSONObject();		
		String service = "Users/" + userId + "/PurchaseBundle";
		
		// If a put throws, the keys after it are left out, but the request is still sent with
		// whatever holder already contains.
		try {
			holder.put("issueVariationIds", issueVariationIds);
			holder.put("cost", cost);
			holder.put("transactionId", transactionId);
			// The body carries whatever transactionType.valueOf() returns, not the enum object
			// itself.
			holder.put("transactionTypeId", transactionType.valueOf());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}	
		
		// If the StringEntity constructor throws, entity stays null and is still handed to
		// buildHttpPost.
		StringEntity entity = null;
		try {
			entity = new StringEntity(holder.toString());
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpPost httppost = RestHelper.buildHttpPost(service, entity, null, null);
		RestHelper.makeServiceCall(httppost, RestHelper.ResultType.JSON_OBJECT, listener, 
				new RestHelper.ResponseStatusConverter());
	}
	
	/**
	 * Builds the same body shape as acquireBundle, but for one issueVariationId and a string
	 * transactionId, and posts it to Users/{userId}/Purchase.
	 */
	public static void assignComicAfterInAppPurchase(int userId, String issueVariationId, 
			float cost, String transactionId, TransactionType transactionType, 
			ServiceResponseListener listener) {
		
		JSONObject holder = new JSONObject();		
		String service = "Users/" + userId + "/Purchase";
		
		try {
			holder.put("issueVariationId", issueVariationId);
			holder.put("cost", cost);
			holder.put("transactionId", transactionId);
			holder.put("transactionTypeId", transactionType.valueOf());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}	
		
		// Here an encoding exception is ignored without printing, so a null entity can reach
		// buildHttpPost.
		StringEntity entity = null;
		try {
			entity = new StringEntity(holder.toString());
		} 
		catch (UnsupportedEncodingException e) {	
		}
		
		HttpPost httppost = RestHelper.buildHttpPost(service, entity, null, null);
		RestHelper.makeServiceCall(httppost, RestHelper.ResultType.JSON_OBJECT, listener, 
				new RestHelper.ResponseStatusConverter());
	}
	
	/**
	 * Sends the joined ids and promoCode as query parameters; the outcome comes back as a
	 * ResponseStatus.
	 */
	public static void acquireIvsWithPromoCode(int userId, int[] ivIds, String promoCode, 
			ServiceResponseListener listener) {

		String service = source + "AcquireIssueVariationsWithPromoCode";
		String ivIdsString = "";
		
		for (int i = 0; i < ivIds.length; i++) {
			ivIdsString += ivIds[i];
			if (i < ivIds.length - 1) {
				ivIdsString += ",";
			}
		}
		
		String[] params = {"userId", "userIssueVariationIdString", "promoCode"};
		String[] values = {userId + "", ivIdsString, promoCode};
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);
		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new RestHelper.ResponseStatusConverter());
		
	}

	/**
	 * Fetches the stored card details for userId; PaymentDetailsConverter returns null unless
	 * every expected field is present.
	 */
	public static void getPaymentDetails(int userId, ServiceResponseListener listener) {
	
		String service = source + "UserPaymentDetail";
		
		String[] params = {"userId"};
		String[] values = {userId + ""};
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new PaymentDetailsConverter());
		
	}
	
	/**
	 * Sends every card and address field as query parameters of a single GET, alongside the joined
	 * ids.
	 */
	public static void firstTimePayment(int userId, int[] ivIds, String firstname, String surname, 
			String cardType, String cardNumber, String cvv, int expiryMonth, int expiryYear, 
			String streetAddress, String city, String state, String country, String zipcode, 
			boolean rememberPayment, String promocode, ServiceResponseListener listener) {

		String service = source + "FirstTimePayment";			
	
		String ivIdsString = "";
		for (int i = 0; i < ivIds.length; i++) {
			ivIdsString += ivIds[i];		
			if (i < ivIds.length - 1) {
				ivIdsString += ",";
			}
		}
		// The names pair with values by position, so both arrays must keep 19 entries in matching
		// order; for example index 3 "cvv" takes cvv, and indexes 11 "country" and 16
		// "payerCountry" both take country.
		String[] params = {"userId", "userIssueVariationIdString", "deviceId", "cvv", 
							"firstName", "lastName", "address1", "address2", "city", 
							"stateCounty", "postCodeZip", "country", "cardNo", 
							"cardType", "endMonth", "endYear", "payerCountry", 
							"remeberPayment", "promoCode"};
		
		// deviceId is always the literal "5" and address2 is always empty; the ints and the
		// boolean become text through string concatenation.
		String[] values = {userId + "", ivIdsString, "5", cvv + "", firstname, surname, 
							streetAddress, "", city, state, zipcode, country, cardNumber, 
							cardType, expiryMonth + "", expiryYear + "", country, rememberPayment + "", 
							promocode};
					
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new RestHelper.ResponseStatusConverter());
	}

	/**
	 * Only userId, the joined ids, the fixed deviceId value and promocode are sent; no card fields
	 * go with this request.
	 */
	public static void repeatPayment(int userId, int[] ivIds, String promocode, 
			ServiceResponseListener listener) {

		String service = source + "RepeatPayment";
		
		String[] params = {"userId", "userIssueVariationIdString", "deviceId", "promoCode"};
		
		String ivIdsString = "";
		for (int i = 0; i < ivIds.length; i++) {
			ivIdsString += ivIds[i];		
			if (i < ivIds.length - 1) {
				ivIdsString += ",";
			}
		}
		
		String[] values = {userId + "", ivIdsString, "5", promocode};
					
		HttpGet httpGet = RestHelper.buildHttpGet(service, params, values);

		RestHelper.makeServiceCall(httpGet, RestHelper.ResultType.JSON_OBJECT, 
				listener, new RestHelper.ResponseStatusConverter());
	}
			
	/**
	 * Returns a Country array the same length as the reply array, filled element by element.
	 */
	private static class CountriesConverter implements IModelConverter {

		@Override
		public Object convert(Object toConvert) {

			JSONArray jsonResult = (JSONArray)toConvert;

			Country[] countries = new Country[jsonResult.length()];
			
			// Each element is parsed in its own try, so a missing key is logged and leaves that
			// slot null while the rest still convert.
			for (int i = 0; i < jsonResult.length(); i++) {
				try {					
					JSONObject jsonObj = (JSONObject) jsonResult.get(i);
					Country newItem = new Country();
					newItem.name = jsonObj.getString("Name");
					newItem.countryId = jsonObj.getInt("CountryId");
					newItem.id = jsonObj.getInt("Id");
					newItem.iso3 = jsonObj.getString("ISO3");
					newItem.iso = jsonObj.getString("ISO");
					newItem.definition = jsonObj.getString("Definition");
					countries[i] = newItem;
				} 
				catch (JSONException e) {
					Log.e(TAG, e.toString());
				} 
			}
			return countries;
		}
	}
	
	/**
	 * Maps Key and Value of each element into a USState, with the same per-element rule: a failed
	 * element stays null in the result.
	 */
	private static class USStatesConverter implements IModelConverter {

		@Override
		public Object convert(Object toConvert) {

			JSONArray jsonResult = (JSONArray)toConvert;

			USState[] states = new USState[jsonResult.length()];
			
			for (int i = 0; i < jsonResult.length(); i++) {
				try {					
					JSONObject jsonObj = (JSONObject) jsonResult.get(i);
					USState newItem = new USState();
					newItem.key = jsonObj.getString("Key");
					newItem.value = jsonObj.getString("Value");
					states[i] = newItem;
				} 
				catch (JSONException e) {
					Log.e(TAG, e.toString());
				} 
			}
			return states;
		}
	}
	
	/**
	 * Builds one SaleInfo from a single reply object that holds several id lists, the totals and a
	 * status.
	 */
	private static class SaleInfoConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			
			JSONObject jsonResult = (JSONObject)toConvert;
						
			// One try covers every field, so any missing key or wrong type discards the whole
			// SaleInfo and convert returns null.
			try {	
				SaleInfo saleInfo = new SaleInfo();
			
				JSONArray jsonArray = jsonResult.getJSONArray("AlreadyPurchased");
				saleInfo.alreadyPurchased = new int[jsonArray.length()];
				for (int i =0; i < jsonArray.length(); i++) {
					saleInfo.alreadyPurchased[i] = jsonArray.getInt(i);
				}

				jsonArray = jsonResult.getJSONArray("FreeIssueVariations");
				saleInfo.freeIvs = new int[jsonArray.length()];
				for (int i =0; i < jsonArray.length(); i++) {
					saleInfo.freeIvs[i] = jsonArray.getInt(i);
				}

				jsonArray = jsonResult.getJSONArray("MissingIssueVariationIds");
				saleInfo.missingIvs = new int[jsonArray.length()];
				for (int i =0; i < jsonArray.length(); i++) {
					saleInfo.missingIvs[i] = jsonArray.getInt(i);
				}
				
				// Promo entries are objects rather than ints; if convertIV fails for one, it
				// returns null and that slot of promoIvs holds null.
				jsonArray = jsonResult.getJSONArray("PromoIssueVariations");
				saleInfo.promoIvs = new SaleInfoIV[jsonArray.length()];
				for (int i =0; i < jsonArray.length(); i++) {
					saleInfo.promoIvs[i] = convertIV(jsonArray.getJSONObject(i));
				}
				
				jsonArray = jsonResult.getJSONArray("ToBePurchased");
				saleInfo.toBePurchased = new int[jsonArray.length()];
				for (int i =0; i < jsonArray.length(); i++) {
					saleInfo.toBePurchased[i] = jsonArray.getInt(i);
				}

				// Both amounts are read as double and narrowed to float.
				saleInfo.promoDiscount = (float)jsonResult.getDouble("PromoDiscount");
				saleInfo.totalCost = (float)jsonResult.getDouble("TotalSaleCost");
				// Runs the shared status converter on the nested StatusDetails object, so sale
				// replies carry the same kind of ResponseStatus as the other calls.
				saleInfo.status = (ResponseStatus)new RestHelper.ResponseStatusConverter().convert(
						jsonResult.getJSONObject("StatusDetails"));						
				return saleInfo;
			}
			catch(JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
			
			return null;
		}
		
		/**
		 * Reads Cost, Saving and IssueVariationId; if any of them is missing or has the wrong
		 * type, it logs the error and returns null.
		 */
		public SaleInfoIV convertIV(JSONObject jsonObj) {	
			try {
				SaleInfoIV item = new SaleInfoIV();
				item.cost = (float)jsonObj.getDouble("Cost");
				item.saving = (float)jsonObj.getDouble("Saving");
				item.ivId = jsonObj.getInt("IssueVariationId");			
				return item;
			} 
			catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			} 
			return null;
		}
	}	
	
	/**
	 * Fills a PaymentCardDetails from flat reply fields; item is created before the try but
	 * returned only after all ten keys are read, so a single missing key gives null rather than a
	 * partly filled object.
	 */
	private static class PaymentDetailsConverter implements IModelConverter {
		@Override
		public Object convert(Object toConvert) {
			
			JSONObject jsonResult = (JSONObject)toConvert;
			
			PaymentCardDetails item = new PaymentCardDetails();
			
			try {
				item.cardNumber = jsonResult.getString("CreditCardNumber");
				item.cardType = jsonResult.getString("CreditCardType");
				item.city = jsonResult.getString("BuyerCity");
				item.country = jsonResult.getString("CountryName");
				item.cvv = jsonResult.getString("CVV2");
				item.firstname = jsonResult.getString("BuyerFirstName");
				item.state = jsonResult.getString("BuyerState");
				item.streetAddress = jsonResult.getString("BuyerAddress1");
				item.surname = jsonResult.getString("BuyerLastName");
				item.zipcode = jsonResult.getString("BuyerZipCode");			
			} 
			catch (JSONException e) {
				Log.e(TAG, e.toString());
				return null;
			}
			return item;
		}
	}
}
