// Stand-in for the continuation run once location updates are removed: it logs the outcome.
package o;

import android.util.Log;

public class streamToBytes {
    public void onComplete(String type, boolean removed) {
        Log.d("LocationClient", type + (removed ? " removed" : " was not registered"));
    }
}
