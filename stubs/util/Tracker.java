// Stand-in for the analytics service, which can't be had here: writes each call to the Android log.
package util;

import android.content.Context;
import android.util.Log;

/**
 * Every call goes through one shared instance and only writes a debug line under the "Tracker"
 * tag; nothing is kept or sent.
 */
public class Tracker {
    private static final String TAG = "Tracker";
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "user property " + name + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "custom key " + key + "=" + value);
    }

    public void trackEvent(String category, String action) {
        Log.d(TAG, "event " + category + "/" + action);
    }

    public void trackView(String category, String name) {
        Log.d(TAG, "view " + category + "/" + name);
    }
}
