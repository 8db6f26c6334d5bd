package o;

import android.content.Context;
import android.location.Location;

import com.elnerel.runningtrainstatus.models.UpcomingStation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The trip tracker. The trip is {"number", "name", "start": epoch ms of the departure from the
 * first station, "stations": [{"code", "name", "lat", "lng", "km", "arr", "stop"}]} in route
 * order, with km along the route and arr in scheduled minutes after start. Each position is placed
 * on the route and answered with a TrackResult.
 */
public class TripTracker {

    /** A station of the trip. */
    public static final class Station {
        public final String code;
        public final String name;
        final double lat;
        final double lng;
        public final double km;
        public final double arr;
        public final boolean stop;

        Station(JSONObject json) throws JSONException {
            code = json.getString("code");
            name = json.getString("name");
            lat = json.getDouble("lat");
            lng = json.getDouble("lng");
            km = json.getDouble("km");
            arr = json.getDouble("arr");
            stop = json.getBoolean("stop");
        }
    }

    private static final double BOUNDS_MARGIN_DEGREES = 0.25;
    private static final double MAX_OFF_ROUTE_KM = 10;
    private static final double MAX_EARLY_MINUTES = 60;
    private static final double MAX_LATE_MINUTES = 12 * 60;

    private final Context context;
    public final String number;
    public final String name;
    public final long start;
    public final List<Station> stations = new ArrayList<>();
    /** The box around the stations. */
    private double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;

    public TripTracker(Context context, String tripJson) {
        this.context = context;
        try {
            JSONObject trip = new JSONObject(tripJson);
            number = trip.getString("number");
            name = trip.getString("name");
            start = trip.getLong("start");
            JSONArray list = trip.getJSONArray("stations");
            for (int i = 0; i < list.length(); i++) {
                Station station = new Station(list.getJSONObject(i));
                stations.add(station);
                minLat = Math.min(minLat, station.lat);
                maxLat = Math.max(maxLat, station.lat);
                minLng = Math.min(minLng, station.lng);
                maxLng = Math.max(maxLng, station.lng);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("unreadable trip: " + e.getMessage(), e);
        }
    }

    /** "HH:mm" of start plus the minutes. */
    public String clock(double minutes) {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH)
                .format(new Date(start + Math.round(minutes * 60000)));
    }

    /** Places the position on the route; reached is judged against toCode, else the last station. */
    public TrackResult track(Location fix, String toCode, boolean live) {
        TrackResult result = new TrackResult();
        double lat = fix.getLatitude();
        double lng = fix.getLongitude();
        if (lat < minLat - BOUNDS_MARGIN_DEGREES || lat > maxLat + BOUNDS_MARGIN_DEGREES
                || lng < minLng - BOUNDS_MARGIN_DEGREES || lng > maxLng + BOUNDS_MARGIN_DEGREES) {
            result.status = 1;
            return result;
        }

        // The nearest segment between consecutive stations, and how far along it the position lies.
        int segment = 0;
        double share = 0;
        double offRoute = Double.MAX_VALUE;
        for (int i = 0; i + 1 < stations.size(); i++) {
            double[] a = offsetKm(lat, lng, stations.get(i));
            double[] b = offsetKm(lat, lng, stations.get(i + 1));
            double dx = b[0] - a[0], dy = b[1] - a[1];
            double length2 = dx * dx + dy * dy;
            double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / length2));
            double distance = Math.hypot(a[0] + t * dx, a[1] + t * dy);
            if (distance < offRoute) {
                offRoute = distance;
                segment = i;
                share = t;
            }
        }
        if (offRoute > MAX_OFF_ROUTE_KM) {
            result.status = 2;
            return result;
        }

        Station from = stations.get(segment);
        Station to = stations.get(segment + 1);
        double km = from.km + share * (to.km - from.km);
        double minute = from.arr + share * (to.arr - from.arr);
        double delay = (fix.getTime() - start) / 60000.0 - minute;
        if (delay < -MAX_EARLY_MINUTES) {
            result.status = 32;
            return result;
        }
        if (delay > MAX_LATE_MINUTES) {
            result.status = 16;
            return result;
        }

        long late = Math.max(0, Math.round(delay));
        Station nearest = from;
        double nearestKm = Double.MAX_VALUE;
        for (Station station : stations) {
            double[] offset = offsetKm(lat, lng, station);
            double distance = Math.hypot(offset[0], offset[1]);
            if (distance < nearestKm) {
                nearestKm = distance;
                nearest = station;
            }
            if (station.km > km) {
                result.upcomingStations.add(new UpcomingStation(station.code, station.name,
                        (int) Math.round(station.km - km), clock(station.arr),
                        clock(station.arr + late), station.stop));
            }
        }
        Station destination = stations.get(stations.size() - 1);
        for (Station station : stations) {
            if (station.code.equalsIgnoreCase(toCode)) {
                destination = station;
                break;
            }
        }
        result.delayText = late > 0 ? late + " min late" : "On time";
        result.nearestCode = nearest.code;
        result.nearestKm = (int) Math.round(nearestKm);
        result.positionText = result.nearestKm + " km from " + nearest.name;
        result.trainNumber = number;
        result.trainName = name;
        result.reached = km >= destination.km;
        return result;
    }

    /** The station's offset from the position in km, east and north, on a local flat map. */
    private static double[] offsetKm(double lat, double lng, Station station) {
        return new double[]{(station.lng - lng) * 111.32 * Math.cos(Math.toRadians(lat)),
                (station.lat - lat) * 110.574};
    }

    /**
     * The codes of the user's saved stations (SQView's preferences, "STN": name -> code) on this
     * route, in route order: only those where the train stops, unless includeAll.
     */
    public List<String> savedStationCodes(boolean includeAll) {
        List<String> codes = new ArrayList<>();
        try {
            JSONObject saved = new JSONObject(
                    context.getSharedPreferences("SQView", Context.MODE_PRIVATE).getString("STN", "{}"));
            Set<String> savedCodes = new HashSet<>();
            for (Iterator<String> names = saved.keys(); names.hasNext(); ) {
                savedCodes.add(saved.getString(names.next()));
            }
            for (Station station : stations) {
                if ((includeAll || station.stop) && savedCodes.contains(station.code)) {
                    codes.add(station.code);
                }
            }
        } catch (JSONException e) {
            // an unreadable saved list holds no stations
        }
        return codes;
    }
}
