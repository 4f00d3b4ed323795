/*
 * Passes a tag and message straight to Android's Log at info or debug level, adding nothing of its
 * own.
 */
package com.jallavan.cycares.helper;

import android.util.Log;

public class Logger {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
