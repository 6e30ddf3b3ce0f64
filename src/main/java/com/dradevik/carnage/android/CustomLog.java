/*
 * Sends debug messages to Android's log, under the caller's tag or under Carnage.TAG.
 */
package com.dradevik.carnage.android;

import android.util.Log;

/**
 * Debug logging of Carnage's requests.
 */
public class CustomLog {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logDebug(String message) {
        Log.d(Carnage.TAG, message);
    }
}
