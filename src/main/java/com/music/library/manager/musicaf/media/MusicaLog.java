/*
 * Wraps logging: info always goes to logcat, while errors are routed by the global
 * AppState.initialized flag.
 */
package com.music.library.manager.musicaf.media;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.music.library.manager.musicaf.core.AppState;

public class MusicaLog {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {

        // While AppState is not initialized, an error goes only to Crashlytics, as an exception
        // with the message "tag : message", and is not written to logcat.
        if (!AppState.initialized) {
            Crashlytics.logException(new Exception(tag + " : " + message));
        } else  {
            Log.e(tag, message);
        }
    }
}
