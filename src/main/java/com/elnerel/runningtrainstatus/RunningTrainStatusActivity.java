package com.elnerel.runningtrainstatus;

import android.content.Context;
import android.util.Log;

/**
 * The app's event helpers that MyService reports through. It is no screen.
 */
public class RunningTrainStatusActivity {

    private static final String TAG = "RunningTrainStatus";

    /** A trace point on the service's paths; it records nothing. */
    public static void trace() {
    }

    /** Records an app event in the log, such as "NotifTracker OFF USER REMOVED". */
    public static void logEvent(String category, String action, String label, Context context) {
        Log.i(TAG, category + " " + action + " " + label);
    }
}
