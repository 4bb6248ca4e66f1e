/*
 * Sends debug messages under a caller-chosen tag to Android's Log.d.
 */
package polis.app.volumcontrol;

import android.util.Log;

/**
 * The app's logging.
 */
public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
