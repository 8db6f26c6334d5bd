// Stand-in for Play services' location callback base class: subclasses receive each result.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
