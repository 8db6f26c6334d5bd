// Stand-in for Play services' fused location client: it asks the platform LocationManager for GPS
// fixes and hands each to the callback as a LocationResult.
package o;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomEventBanner {
    private final LocationManager manager;
    private final Map<Object, LocationListener> listeners = new HashMap<>();

    public CustomEventBanner(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests GPS updates at the request's interval, delivered on the looper. */
    public void extraCallbackWithResult(LocationRequest request, onAdFailedToLoad callback, Looper looper) {
        LocationListener listener =
                fix -> callback.ICustomTabsCallback(new LocationResult(Collections.singletonList(fix)));
        listeners.put(callback, listener);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.onMessageChannelReady, 0,
                listener, looper);
    }

    /** Removes the keyed callback's updates. */
    public Removal doUnregisterEventListener(MediaBrowserCompat$MediaBrowserImplApi26.Key key) {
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

        public void onNavigationEvent(streamToBytes next) {
            next.onComplete(type, removed);
        }
    }
}
