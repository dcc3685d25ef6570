/*
 * Forwards to android.util.Log; String.valueOf lets a null message, such as a null getMessage()
 * logged by ExternalStorage, print as "null".
 */
package net.talveren.atlas.internal.util;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log.
 */
public class GLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
