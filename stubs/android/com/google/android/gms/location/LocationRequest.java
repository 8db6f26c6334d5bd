// Stand-in for Play services' LocationRequest: the fields MyService sets.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** The update interval in ms. */
    public long interval;
    /** The fastest interval in ms, and whether it was set explicitly. */
    public long fastestInterval;
    public boolean explicitFastestInterval;
    public int priority;

    public LocationRequest() {
    }

    /** Refuses a negative interval. */
    public static void checkInterval(long intervalMillis) {
        if (intervalMillis < 0) {
            throw new IllegalArgumentException("invalid interval: " + intervalMillis);
        }
    }
}
