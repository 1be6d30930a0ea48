/*
 * Builds HTTP requests for two REST backends and runs them synchronously, passing decoded replies
 * to a ServiceResponseListener. The build methods join four parts into one URL: a root chosen from
 * a system property or the dev flag, the service path, a device key, and URL-encoded query pairs.
 * Because of this, changes to the shared static device and devMode settings only reach requests
 * built afterwards. makeServiceCall executes a built request on a new client and unzips a gzip
 * body. It then reads the body with one of three readers picked by ResultType; each reader applies
 * the optional converter and calls onResult, and failures end in onFault or onAborted.
 */
package com.bravelix.service.helper;

import android.util.Log;

import com.bravelix.model.ResponseStatus;
import com.bravelix.model.community.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestHelper {

	private static final String PROD_SERV_ROOT = "https://service.comicapp.example/Rest.svc/";
	private static final String DEV_SERV_ROOT = "https://devservice.publisher.example/Rest.svc/";
	private static final String NEW_PROD_SERV_ROOT = "https://api.comicapp.example/v1/";
	private static final String NEW_DEV_SERV_ROOT = "https://api.comicapp.example/v1/";

	/**
	 * Shared by every request; getDevice exposes it so request bodies can carry the same device id
	 * as the query key.
	 */
	protected static Device device = Device.Android;
	/**
	 * The two keys differ only in the case of the parameter name: buildServicePath sends apiKey
	 * and buildNewServicePath sends apikey.
	 */
	protected static String apikey = "apiKey=" + device.valueOf();
	protected static String newApikey = "apikey=" + device.valueOf();
	protected static boolean devMode = false;
	/**
	 * JSON_OBJECT buffers the body into an org.json object or array, JSON_PARSER hands over a
	 * streaming Jackson parser on the open stream, and STRING returns the raw text.
	 */
	public enum ResultType
	{
		JSON_OBJECT,
		JSON_PARSER,
		STRING
	}
	
	public static void setDevMode(boolean value)
	{
		devMode = value;
	}
	
	/**
	 * Both endpoint keys are rebuilt here, so every later request names this device.
	 */
	public static void setDevice(Device device) {
		RestHelper.device = device;
		apikey = "apiKey=" + device.valueOf();
		newApikey = "apikey=" + device.valueOf();
	}

	public static Device getDevice() {
		return device;
	}

	private static String getRootEndpoint()
	{
		// the bravelix.server setting points every call at another backend
		String server = System.getProperty("bravelix.server");
		// The property is read on every call and wins over devMode; a value S yields S followed by
		// /Rest.svc/.
		if (server != null)
			return server + "/Rest.svc/";
		return (devMode ? DEV_SERV_ROOT : PROD_SERV_ROOT);
	}
	
	private static String getNewRootEndpoint()
	{
		String server = System.getProperty("bravelix.server");
		if (server != null)
			return server + "/v1/";
		return (devMode ? NEW_DEV_SERV_ROOT : NEW_PROD_SERV_ROOT);
	}

	/**
	 * Sends and accepts JSON and asks for gzip; a null form leaves the POST without a body, and
	 * params and values still go into the query string.
	 */
	public static HttpPost buildHttpPost(final String service, final HttpEntity form, final String[] params,
			final String[] values) {
		HttpPost result;
		String servicePath;
		servicePath = buildServicePath(service, params, values);
		result = new HttpPost(servicePath);
		result.setHeader("Accept", "application/json");
		result.setHeader("Content-type", "application/json");
		result.addHeader("Accept-Encoding", "gzip"); 
		if (form != null) {
			result.setEntity(form);
		}
		return result;
	}
	
	public static HttpPost buildNewHttpPost(final String service, final HttpEntity form, final String[] params,
			final String[] values) {
		HttpPost result;
		String servicePath;
		servicePath = buildNewServicePath(service, params, values);
		result = new HttpPost(servicePath);
		result.setHeader("Accept", "application/json");
		result.setHeader("Content-type", "application/json");
		result.addHeader("Accept-Encoding", "gzip"); 
		if (form != null) {
			result.setEntity(form);
		}
		return result;
	}

	/**
	 * A GET carries only the gzip request header and no Accept or Content-type.
	 */
	public static HttpGet buildHttpGet(final String service, final String[] params, final String[] values) {
		HttpGet result;
		result = new HttpGet(buildServicePath(service, params, values));
		result.addHeader("Accept-Encoding", "gzip");
		return result;
	}
	
	public static HttpGet buildNewHttpGet(final String service, final String[] params, final String[] values) {
		HttpGet result;
		result = new HttpGet(buildNewServicePath(service, params, values));
		result.addHeader("Accept-Encoding", "gzip");
		return result;
	}
	
	/**
	 * The key always follows '?', then each pair in array order, and values needs at least
	 * params.length entries. For example, service Activities/Grouped with params {userId, page}
	 * and values {7, 2} gives the root plus Activities/Grouped?apiKey=<device
	 * value>&userId=7&page=2. Names are appended as given.
	 */
	private static String buildServicePath(final String service, final String[] params, final String[] values)
	{
		String result;
		result = getRootEndpoint() + service;
		result += '?' + apikey;
		if (params!= null)
		{
			for (int i = 0; i < params.length; i++ ) {
				// Each value is form-encoded, so a space becomes + and & becomes %26; a null value
				// throws here, before any request exists.
				result += '&' + params[i] + '=' + URLEncoder.encode(values[i]);
			}
		}
		return result;
	}
	
	private static String buildNewServicePath(final String service, final String[] params, final String[] values)
	{
		String result;
		result = getNewRootEndpoint() + service;
		result += '?' + newApikey;
		if (params!= null)
		{
			for (int i = 0; i < params.length; i++ ) {
				result += '&' + params[i] + '=' + URLEncoder.encode(values[i]);
			}
		}
		return result;
	}
	
	/**
	 * Blocks the calling thread until the listener has been called; exceptions from execute,
	 * decoding, the converter or onResult end in the catch below instead of reaching the caller.
	 */
	public static void makeServiceCall(HttpRequestBase httpMethod, ResultType type, ServiceResponseListener responseListener, IModelConverter converter)
	{
		if (devMode)
		{
			Log.w("ComicApp RestHelper", "In dev mode : "+String.valueOf(httpMethod.getURI()));
		}
		if(responseListener != null)
		{
			// Storing the request before execute lets abortRequest cancel it from another thread
			// during the blocking call, and lets the catch ask whether it was aborted.
			responseListener.onInitHttpRequest(httpMethod);
		}
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getConnectionManager().closeIdleConnections(1000, TimeUnit.MILLISECONDS);
		try {


			HttpResponse response = httpclient.execute(httpMethod);

			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			HttpEntity entity = response.getEntity();
			InputStream instream;
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
			{
				instream = new GZIPInputStream(entity.getContent());
			}
			else
			{
				instream = entity.getContent();
			}
			switch (type) {
			case JSON_OBJECT:
				returnJsonResult(instream, responseListener, converter);
				entity.consumeContent();
				httpclient.getConnectionManager().shutdown();
				break;
			case JSON_PARSER:
				returnJsonParserResult(instream, entity, responseListener, converter);
				break;
			case STRING:
				returnStringResult(instream, responseListener, converter);
				entity.consumeContent();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(responseListener != null)
			{
				// The listener's aborted flag also covers abortRequest calls made before the
				// request was stored; any other exception becomes onFault.
				if(responseListener.getRequest().isAborted() || responseListener.aborted)
				{
					responseListener.onAborted();
				}
				else
				{
					responseListener.onFault();
				}
			}
		}
	}

	/**
	 * Joins the body's lines without their breaks, then parses. An empty body gives onResult(null)
	 * and skips the converter, and malformed JSON gives onFault. A body starting with '[' becomes
	 * a JSONArray; anything else is parsed as a JSONObject.
	 */
	private static void returnJsonResult(InputStream instream,
			ServiceResponseListener responseListener, IModelConverter converter) throws IOException {
		String result;
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(instream));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}

		reader.close();
		instream.close();

		result = sb.toString();
		Object responseObj = null;
		try {
			if (result.toString().length() == 0) {
				if(responseListener != null)
				{
					responseListener.onResult(null);
				}
				return;
			}
			if (result.toString().charAt(0) == '[') { // this is an array
				responseObj = new JSONArray(result.toString());
			} else {
				responseObj = new JSONObject(result.toString());
			}
		} catch (JSONException jsonFault) {

			jsonFault.printStackTrace();
			if(responseListener != null)
			{
				responseListener.onFault();
			}
			return;
		}
		// With a converter the listener gets its return value, which the converters here set to
		// null on error; without one it gets the parsed object itself.
		if (converter != null) {
			if(responseListener != null)
			{
				responseListener.onResult(converter.convert(responseObj));
			}
		} else {
			if(responseListener != null)
			{
				responseListener.onResult(responseObj);
			}
		}
	}
	
	/**
	 * The parser reads lazily from the still-open stream. Without a converter the listener
	 * receives an Object[] of {parser, entity} and must finish reading and release the entity
	 * itself.
	 */
	private static void returnJsonParserResult(InputStream instream, HttpEntity entity,
			ServiceResponseListener responseListener, IModelConverter converter) throws JsonParseException, IOException {
		JsonFactory factory = new JsonFactory();
		JsonParser jp = null;
		jp = factory.createJsonParser(instream);
	
		if (converter != null) {
			if(responseListener != null)
			{
				responseListener.onResult(converter.convert(jp));
			}
			instream.close();
			entity.consumeContent();
		} else {
			if(responseListener != null)
			{
				responseListener.onResult(new Object[] {jp,entity});
			}
		}
	}

	/**
	 * Decodes as UTF-8 and passes the joined text on unparsed; an empty body skips the converter
	 * and yields null.
	 */
	private static void returnStringResult(InputStream instream,
			ServiceResponseListener responseListener, IModelConverter converter) throws IOException {
		BufferedReader br = new BufferedReader( new InputStreamReader(instream, "UTF-8")); 
		StringBuilder sb = new StringBuilder();     
		String line = null;     
		while ((line = br.readLine()) != null) {     
			sb.append(line);     
		}     
		
		instream.close();
		br.close();
		
		if(sb.toString().length() == 0)
		{
			if(responseListener != null)
			{
				responseListener.onResult(null);
			}
		}
		else if (converter != null) {
			if(responseListener != null)
			{
				responseListener.onResult(converter.convert(sb.toString()));
			}
		} else {
			if(responseListener != null)
			{
				responseListener.onResult(sb.toString());
			}
		}
	}

	// EXTERNAL CONVERTERS
	public static class ResponseStatusConverter implements IModelConverter {

		/**
		 * Any failure makes this return null rather than a partial status: a non-JSONObject input,
		 * an empty object with no Data, or a first value that is not an object.
		 */
		@Override
		public Object convert(Object toConvert) {
			ResponseStatus status = new ResponseStatus();

			try {
				JSONObject jsonToConvert = (JSONObject) toConvert;
				
				// When "Data" is missing, the status is assumed to be wrapped in the first key's
				// object, so the fields are read from that inner object. A null "Data" is read flat.
				if(!jsonToConvert.has("Data"))
				{
					jsonToConvert = (JSONObject) jsonToConvert.get(jsonToConvert.keys().next());
				}
				
				// isNull is true for absent keys as well as for JSON null, so missing fields keep
				// the defaults of a new ResponseStatus.
				if(!jsonToConvert.isNull("Data"))
				{
					status.data = jsonToConvert.getString("Data");
				}
				if(!jsonToConvert.isNull("IsSuccess"))
				{
					status.isSuccess = jsonToConvert.getBoolean("IsSuccess");
				}
				if(!jsonToConvert.isNull("Message"))
				{
					status.message = jsonToConvert.getString("Message");
				}
			} catch (Exception e) {
				status = null;
			}
			return status;
		}
	}
}
