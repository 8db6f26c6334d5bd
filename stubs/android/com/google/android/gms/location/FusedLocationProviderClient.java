// Stand-in for Play services' fused location client: it asks the platform LocationManager for GPS
// fixes and hands each to the callback as a LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ListenerHolders;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<Object, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests GPS updates at the request's interval, delivered on the looper. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener =
                fix -> callback.onLocationResult(new LocationResult(Collections.singletonList(fix)));
        listeners.put(callback, listener);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0,
                listener, looper);
    }

    /** Removes the keyed callback's updates. */
    public Removal doUnregisterEventListener(ListenerHolders.ListenerKey key) {
        LocationListener listener = listeners.remove(key.listener);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return new Removal(key.type, listener != null);
    }

    /** The outcome of a removal, handed on to a continuation. */
    public static final class Removal {
        private final String type;
        private final boolean removed;

        Removal(String type, boolean removed) {
            this.type = type;
            this.removed = removed;
        }

        public void continueWith(RemovalContinuation next) {
            next.onComplete(type, removed);
        }
    }
}
