package com.elnerel.runningtrainstatus.models;

/**
 * A station ahead of the train, as the tracking notification lists it.
 */
public class UpcomingStation {
    public String stationCode;
    public String stationName;
    /** Whole km along the route from the train to this station. */
    public int distanceToGo;
    /** Scheduled and expected arrival, "HH:mm". */
    public String schArr;
    public String expArr;
    public boolean isStoppingStn;

    public UpcomingStation(String stationCode, String stationName, int distanceToGo,
                           String schArr, String expArr, boolean isStoppingStn) {
        this.stationCode = stationCode;
        this.stationName = stationName;
        this.distanceToGo = distanceToGo;
        this.schArr = schArr;
        this.expArr = expArr;
        this.isStoppingStn = isStoppingStn;
    }
}
