/*
 * Builds sign-in dialogs for Google OpenID, Google Apps OpenID and Facebook OAuth; each one is a
 * SocialSignInWebDialog opened on the provider's authorization URL. Every request carries a return
 * or redirect URL that points at this app's web service. buildCallbackScheme builds that URL from
 * the device key, the provider's callback scheme and the app version. The service host comes from
 * a system property when it is set, and otherwise from setTestMode's choice between the production
 * and development hosts. Call setTestMode before a create method, because each request string is
 * built when that method is called.
 */
package com.bravelix.utils.social;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bravelix.model.community.Device;
import com.bravelix.model.community.SocialProvider;

import java.net.URLEncoder;

public class SocialLoginDialogBuilder {

	private static final String DBWS_DEV = "http://devservice.comicreader.example";
	private static final String DBWS_PROD = "https://service.comicreader.example";
	private static final String FB_LOGIN_WS = "/login/facebook/callback";

	private Context context;
	private Device device;
	/**
	 * Selects the production host until setTestMode(true) is called.
	 */
	private boolean production_db = true;

	public SocialLoginDialogBuilder(Context context, Device device) {
		this.context = context;
		this.device = device;
	}

	public void setTestMode(boolean value) {
		production_db = !value;
	}

	/**
	 * The system property overrides test mode. For example, with the property unset and
	 * setTestMode(true), this returns the development host.
	 */
	private String getDBWS() {
		String server = System.getProperty("bravelix.server");
		if (server != null)
			return server;
		return production_db ? DBWS_PROD : DBWS_DEV;
	}

	// the bravelix.server setting stands in for the sign-in providers' hosts too
	private static String provider(String host) {
		String server = System.getProperty("bravelix.server");
		return server != null ? server : host;
	}

	/**
	 * Builds the actual callback url. This URL will be used within the
	 * application to detect when the provider has finished the authentication.
	 * @param urlBase Starting url to be used
	 * @param extraArgs extra argument to add to url
	 * @param provider The provider
	 * @return the callback url
	 */
	private String buildCallbackScheme(String urlBase, String extraArgs, SocialProvider provider) {
		String callbackScheme = provider.getCallbackScheme();
        // Stays empty if the package lookup fails, so the version parameter is then sent blank
        // rather than left out.
        String appVersionName = "";
        try {
        	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// not found, ignore it
			e.printStackTrace();
		}
        // Values are joined as they are, and callers encode the whole result. For example, base
        // S/openid.aspx, key K, scheme C and version 1.2 give
        // S/openid.aspx?apiKey=K&callback=C&version=1.2.
        String callbackUrl = urlBase + "?apiKey=" + device.valueOf() + "&callback=" + callbackScheme + "&version=" + appVersionName;
        // A null or empty value adds nothing. The separating & is added here, so extraArgs should
        // not start with one.
        if (extraArgs != null && !extraArgs.equals("")) {
        	callbackUrl += "&" + extraArgs;
        }
        return callbackUrl;
	}

	public Dialog createGoogle() {
		// The realm is the service host. return_to is the encoded callback URL, so its own query
		// parameters stay inside that single parameter.
		String request = provider("https://www.google.com") + "/accounts/o8/ud?"
				+ "&openid.ax.mode=fetch_request"
				+ "&openid.ax.required=ext0,ext1,ext2,ext3,ext4"
				+ "&openid.ax.type.ext0=http://axschema.org/contact/country/home"
				+ "&openid.ax.type.ext1=http://axschema.org/namePerson/last"
				+ "&openid.ax.type.ext2=http://axschema.org/namePerson/first"
				+ "&openid.ax.type.ext3=http://axschema.org/contact/email"
				+ "&openid.ax.type.ext4=http://axschema.org/media/image/default"
				+ "&openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select"
				+ "&openid.identity=http://specs.openid.net/auth/2.0/identifier_select"
				+ "&openid.mode=checkid_setup"
				+ "&openid.ns=http://specs.openid.net/auth/2.0"
				+ "&openid.ns.ax=http://openid.net/srv/ax/1.0"
				+ "&openid.ns.sreg=http://openid.net/extensions/sreg/1.1"
				+ "&openid.realm=" + getDBWS()
				+ "&openid.return_to=" + URLEncoder.encode(buildCallbackScheme(getDBWS() + "/openid.aspx", null, SocialProvider.GOOGLE));
		// The provider lets the dialog recognise the redirect that ends the flow.
		return new SocialSignInWebDialog(context, SocialProvider.GOOGLE, request);
	}

	public Dialog createGoogleApps(String appsDomain) {
		// The same OpenID flow under the given Apps domain's path, asking for email, country and
		// names; appsDomain is put into the path unencoded.
		String request = provider("https://www.google.com") + "/a/" + appsDomain + "/o8/ud?"
				+ "be=o8&"
				+ "openid.ext1.mode=fetch_request&"
				+ "openid.ext1.required=email,country,firstName,lastName&"
				+ "openid.ext1.type.email=http://axschema.org/contact/email&"
				+ "openid.ext1.type.country=http://axschema.org/contact/country/home&"
				+ "openid.ext1.type.firstName=http://axschema.org/namePerson/first&"
				+ "openid.ext1.type.lastName=http://axschema.org/namePerson/last&"
				+ "openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select&"
				+ "openid.identity=http://specs.openid.net/auth/2.0/identifier_select&"
				+ "openid.mode=checkid_setup&"
				+ "openid.ns=http://specs.openid.net/auth/2.0&"
				+ "openid.ns.ext1=http://openid.net/srv/ax/1.0&"
				+ "openid.ns.ext2=http://specs.openid.net/extensions/ui/1.0&"
				+ "openid.ext2.icon=true&"
				+ "openid.realm=" + getDBWS() + "&"
				+ "openid.return_to=" + URLEncoder.encode(buildCallbackScheme(
						getDBWS() + "/openid.aspx", null, SocialProvider.GOOGLE_APPS));
		return new SocialSignInWebDialog(context, SocialProvider.GOOGLE_APPS, request);
	}

	public Dialog createFacebook(String facebook_api_key) {
		// redirect_uri points at the service's Facebook callback path, display=touch asks for the
		// touch layout and scope lists the permissions requested.
		String request = provider("https://www.facebook.com") + "/dialog/oauth?client_id=" + facebook_api_key
				+ "&redirect_uri=" + URLEncoder.encode(buildCallbackScheme(
						getDBWS() + FB_LOGIN_WS, null, SocialProvider.FACEBOOK))
				+ "&display=touch&scope=user_about_me,user_activities,email,"
				+ "publish_stream,user_website,user_hometown,user_location,user_likes,user_interests,user_birthday";
		return new SocialSignInWebDialog(context, SocialProvider.FACEBOOK, request);
	}


}
