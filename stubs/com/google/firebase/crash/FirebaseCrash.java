// Stand-in for Firebase crash reporting (Firebase can't run here): logs the report and sends nothing.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.w(TAG, "report (not sent)", throwable);
    }
}
