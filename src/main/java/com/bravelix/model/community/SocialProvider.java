/*
 * Works out which social provider a callback URI belongs to by matching its prefix against schemes
 * held in static fields. The static setters fill those fields, and getCallbackScheme,
 * isCallbackUri and getCallbackType read them. Each lookup first calls checkSchemesInitialized,
 * which logs a warning for every scheme still unset, so the setters must run before any lookup.
 */
package com.bravelix.model.community;

import android.util.Log;

public enum SocialProvider {
	GOOGLE, GOOGLE_APPS, FACEBOOK, DEFAULT;
	
	/**
	 * Static and so shared by every constant; each stays at its default until its setter is
	 * called.
	 */
	private static String google_callback_scheme = "";
	private static String googleapps_callback_scheme = "";
	private static String facebook_callback_scheme = "";
	private static String default_callback_scheme = "";
	
	public String getCallbackScheme(){
		checkSchemesInitialized();
		String ret = "";
		switch(this){
		case GOOGLE:        ret = google_callback_scheme; break;
		case GOOGLE_APPS:	ret = googleapps_callback_scheme; break;
		case FACEBOOK:      ret = facebook_callback_scheme; break;
		case DEFAULT:		ret = default_callback_scheme; break;
		}
		return ret;
	}
	
	public static void setGoogleCallbackScheme( String in ){
		google_callback_scheme = in; 
	}
	
	public static void setGoogleAppsCallbackScheme( String in ){
		googleapps_callback_scheme = in; 
	}
	
	public static void setFacebookCallbackScheme( String in ){
		facebook_callback_scheme = in; 
	}
	
	public static void setDefaultCallbackScheme( String in ){
		default_callback_scheme = in; 
	}
	
	public boolean isCallbackUri( String uri ){
		checkSchemesInitialized();
		return uri.startsWith( getCallbackScheme() );
	}
	
	/**
	 * Checks the prefixes in a fixed order (Google, Google Apps, Facebook, default), and the first
	 * match wins, so a scheme that is a prefix of a later one hides it. Returns null when nothing
	 * matches.
	 */
	public static SocialProvider getCallbackType(String uri)
	{
		checkSchemesInitialized();
        if (uri.startsWith(google_callback_scheme))
            return SocialProvider.GOOGLE;
        else if (uri.startsWith(googleapps_callback_scheme))
            return SocialProvider.GOOGLE_APPS;
        else if (uri.startsWith(facebook_callback_scheme))
            return SocialProvider.FACEBOOK;
        else if (uri.startsWith(default_callback_scheme))
            return SocialProvider.DEFAULT;
        return null;
	}
	
	/**
	 * Only logs and never throws, so lookups go on with unset schemes, and every call warns again
	 * for each of them.
	 */
	private static void checkSchemesInitialized(){
		if( google_callback_scheme.equals("") )Log.w("Bravelix SocialProvider", "google callback scheme not set");
		if( googleapps_callback_scheme.equals("") )Log.w("Bravelix SocialProvider", "google apps callback scheme not set");
		if( facebook_callback_scheme.equals("") )Log.w("Bravelix SocialProvider", "facebook callback scheme not set");
		if( default_callback_scheme.equals("") )Log.w("Bravelix SocialProvider", "default callback scheme not set");
	}
}
