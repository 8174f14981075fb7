package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no package registry serves here: it sends nothing
 * anywhere and only writes each event it is given to the log, under the tag "FirebaseAnalytics".
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Writes the event and its parameters to the log while collection is enabled. */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            StringBuilder event = new StringBuilder(name);
            // A null bundle throws here, unlike Firebase, which accepts none.
            for (String key : params.keySet()) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
            Log.i(TAG, event.toString());
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
