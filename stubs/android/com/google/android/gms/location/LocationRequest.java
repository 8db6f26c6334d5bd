// Stand-in for Play services' LocationRequest (not on Maven Central): the fields MyService sets.
package com.google.android.gms.location;

public class LocationRequest {
    /** The update interval in ms. */
    public long onMessageChannelReady;
    /** The fastest interval in ms, and whether it was set explicitly. */
    public long ICustomTabsCallback;
    public boolean onNavigationEvent;
    /** The priority; 100 is high accuracy. */
    public int extraCallbackWithResult;

    public LocationRequest() {
    }

    /** Refuses a negative interval. */
    public static void extraCallback(long intervalMillis) {
        if (intervalMillis < 0) {
            throw new IllegalArgumentException("invalid interval: " + intervalMillis);
        }
    }
}
