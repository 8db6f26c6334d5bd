// Stand-in for the continuation run once location updates are removed: it logs the outcome.
package com.google.android.gms.location;

import android.util.Log;

public class RemovalContinuation {
    public void onComplete(String type, boolean removed) {
        Log.d("LocationClient", type + (removed ? " removed" : " was not registered"));
    }
}
