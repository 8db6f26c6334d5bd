package o;

import com.elnerel.runningtrainstatus.models.UpcomingStation;

import java.util.ArrayList;

/**
 * The tracker's answer for one position. Only a status-0 answer fills the other fields.
 */
public class TrackResult {
    /** 0 on the route, 1 outside its bounds, 2 far from it, 16 too late, 32 too early. */
    public int status;
    /** The delay in a few words. */
    public String delayText = "";
    /** Where the train is. */
    public String positionText = "";
    /** The code of the station nearest the position, and whole km to it. */
    public String nearestCode = "";
    public int nearestKm;
    /** The train's number and name. */
    public String trainNumber = "";
    public String trainName = "";
    /** The stations ahead, in route order. */
    public ArrayList<UpcomingStation> upcomingStations = new ArrayList<>();
    boolean reached;

    /** Whether the position lies at or past the destination. */
    public boolean isReached() {
        return reached;
    }
}
