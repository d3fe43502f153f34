/*
 * Static logging helpers that write under one tag and are gated by a settable level. d writes only
 * when the level is exactly DEBUG, i writes when it is DEBUG or INFO, and e always writes. print
 * ignores the level and splits long text into several Log.i calls of up to 1000 characters each.
 */
package s2.adapi.sdk.offerwall;

import android.util.Log;

public class S2Log {

    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int ERROR = 3;

    public static final String TAG = "s2api";
    private static final int LOG_CHUNK_SIZE = 1000;

    // Default log level
    private static int logLevel = INFO;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String msg) {
        if (logLevel == DEBUG) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (logLevel <= INFO) Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable thr) {
        Log.e(TAG, msg, thr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void print(String message) {
        if (message.length() > LOG_CHUNK_SIZE) {
            // For length 2500, 2499 / 1000 gives 2, so chunks 0 to 2 cover 0-1000, 1000-2000 and
            // 2000-2500. For length 2000 it gives 1, which makes two full chunks.
            int chunkCount = (message.length() - 1) / LOG_CHUNK_SIZE;

            for (int i = 0; i <= chunkCount; i++) {
                int start = i * LOG_CHUNK_SIZE;
                int end = Math.min((i + 1) * LOG_CHUNK_SIZE, message.length());
                Log.i(TAG, message.substring(start, end));
            }
        } else {
            Log.i(TAG, message);
        }
    }
}
