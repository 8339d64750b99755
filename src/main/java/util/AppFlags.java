package util;

import android.content.Context;
import android.util.Log;

/**
 * Build switch and logging shared by the whole app.
 */
public class AppFlags {

    /**
     * True only in a debug build: analytics is skipped and AppBellarel.configureUrls picks the
     * test server. A release build leaves it false.
     */
    public static boolean debug = false;

    private static final String TAG = "Bellarel";

    /**
     * Called by AppBellarel.configureUrls before the flag is read. The flag is fixed in the build,
     * so there is nothing to load.
     */
    public static void init(Context context) {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs a call with the text it received, e.g. the raw reply a parser got.
     */
    public static void logCall(String className, String method, String data) {
        Log.d(className, method + ": " + data);
    }
}
