// Stand-in for GrowingIO's analytics SDK (not served by any registry): events and view ids are
// written to the log instead of being sent to GrowingIO.
package com.growingio.android.sdk.collection;

import android.util.Log;
import android.view.View;

import org.json.JSONObject;

public class GrowingIO {

    private static final String TAG = "GrowingIO";
    private static final GrowingIO INSTANCE = new GrowingIO();

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public void track(String event) {
        Log.i(TAG, "track " + event);
    }

    public void track(String event, JSONObject variables) {
        Log.i(TAG, "track " + event + " " + variables);
    }

    public static void setViewID(View view, String id) {
        Log.i(TAG, "setViewID " + id + " " + view);
    }
}
