package o;

import com.elnerel.runningtrainstatus.models.UpcomingStation;

import java.util.ArrayList;

/**
 * The tracker's answer for one position. Only a status-0 answer fills the other fields.
 */
public class zzbja {
    /** 0 on the route, 1 outside its bounds, 2 far from it, 16 too late, 32 too early. */
    public int extraCallback;
    /** The delay in a few words. */
    public String asBinder = "";
    /** Where the train is. */
    public String onTransact = "";
    /** The code of the station nearest the position, and whole km to it. */
    public String setDefaultImpl = "";
    public int ICustomTabsCallback;
    /** The train's number and name. */
    public String onPostMessage = "";
    public String ICustomTabsCallback$Stub = "";
    /** The stations ahead, in route order. */
    public ArrayList<UpcomingStation> getDefaultImpl = new ArrayList<>();
    boolean reached;

    /** Whether the position lies at or past the destination. */
    public boolean extraCallbackWithResult() {
        return reached;
    }
}
