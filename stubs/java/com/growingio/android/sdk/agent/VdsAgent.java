// Stand-in for GrowingIO's VdsAgent (the hooks its build plugin inserts): logs the click or
// intent; showToast shows the toast.
package com.growingio.android.sdk.agent;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class VdsAgent {

    private static final String TAG = "VdsAgent";

    public static void onClick(Object listener, View view) {
        Log.i(TAG, "onClick " + view);
    }

    public static void onNewIntent(Object activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void showToast(Toast toast) {
        toast.show();
    }
}
