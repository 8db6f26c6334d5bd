// Stand-in for Play services' location callback base class: subclasses receive each result.
package o;

import com.google.android.gms.location.LocationResult;

public abstract class onAdFailedToLoad {
    public void ICustomTabsCallback(LocationResult result) {
    }
}
