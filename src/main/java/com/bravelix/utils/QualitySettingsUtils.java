package com.bravelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravelix.model.reader.Quality;

/**
 * Utility class to manage quality settings (download and streaming quality)
 * 
 */
public class QualitySettingsUtils {

    // preferences
    private final static String SETTINGS_PREFS_FILE = "quality_settings";
    /**
     * Keys in the quality_settings file. Each getter and its setter must use the same key.
     */
    private final static String QUALITY_DOWNLOAD = "download_quality";
    private final static String QUALITY_STREAMING = "streaming_quality";

    /**
     * @param context
     * @return the quality setting for downloads
     */
    public static Quality getDownloadQuality(Context context) {
        // Until a value has been saved, the stored int defaults to 1,
        // which Quality.parseInt then maps.
        SharedPreferences settings_prefs = context
                .getSharedPreferences(SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);
        return Quality.parseInt(settings_prefs.getInt(QUALITY_DOWNLOAD, 1));
    }

    /**
     * @param context
     * @return the quality setting for streaming
     */
    public static Quality getStreamingQuality(Context context) {
        SharedPreferences settings_prefs = context
                .getSharedPreferences(SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);
        return Quality.parseInt(settings_prefs.getInt(QUALITY_STREAMING, 1));
    }

    /**
     * The int written by toInt is read back by Quality.parseInt, so the two must stay inverse.
     * commit writes synchronously on the calling thread.
     */
    public static void setDownloadQuality(Quality quality, Context context) {
        SharedPreferences settings_prefs = context
                .getSharedPreferences(SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);

        // commit in the prefs
        SharedPreferences.Editor editor = settings_prefs.edit();
        editor.putInt(QUALITY_DOWNLOAD, quality.toInt());
        editor.commit();
    }

    public static void setStreamingQuality(Quality quality, Context context) {
        SharedPreferences settings_prefs = context
                .getSharedPreferences(SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);

        // commit in the prefs
        SharedPreferences.Editor editor = settings_prefs.edit();
        editor.putInt(QUALITY_STREAMING, quality.toInt());
        editor.commit();
    }

}
