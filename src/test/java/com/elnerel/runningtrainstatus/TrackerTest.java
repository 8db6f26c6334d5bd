/*
 * Calls TripTracker.track directly with hand-made GPS fixes against the trip in Launch.TRIP and
 * checks the TrackResult: its status code, delay and position texts, upcoming stations and whether
 * the destination counts as reached. Fix times are START plus whole minutes, shared with
 * MyServiceTest, and UTC is the default zone so clock strings come out fixed. The last test reads
 * saved stations from the same SQView preferences that SQViewTest writes.
 */
package com.elnerel.runningtrainstatus;

import static com.elnerel.runningtrainstatus.MyServiceTest.MINUTE;
import static com.elnerel.runningtrainstatus.MyServiceTest.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.elnerel.runningtrainstatus.models.UpcomingStation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import o.TrackResult;
import o.TripTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private TripTracker tracker;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A fresh tracker for each test, built from the app context and the trip text.
        tracker = new TripTracker(Launch.app(), Files.readString(Path.of(Launch.TRIP)));
    }

    private TrackResult track(double lat, double lng, long minute, String to) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(START + minute * MINUTE);
        // The destination code goes in as given; the third argument is always true here.
        return tracker.track(fix, to, true);
    }

    @Test
    public void statusOutsideTheRouteOrTheSchedule() {
        // Pairs of calls pin boundaries: at the same longitude, moving from latitude 22.33 to
        // 22.34 turns status 1 into 2.
        assertEquals(1, track(22.33, 88.3425, 0, "ASN").status);
        assertEquals(2, track(22.34, 88.3425, 0, "ASN").status);
        assertEquals(0, track(22.65, 88.3, 5, "ASN").status);
        // At one point, minute 69 gives status 32 and minute 71 gives 0.
        assertEquals(32, track(23.69, 86.97, 69, "ASN").status);
        assertEquals(0, track(23.69, 86.97, 71, "ASN").status);
        // Minute 851 gives 16 and minute 849 gives 0; MyServiceTest feeds minute 910 to reach
        // EXCEEDS DELAY.
        assertEquals(16, track(23.69, 86.97, 130 + 721, "ASN").status);
        assertEquals(0, track(23.69, 86.97, 130 + 719, "ASN").status);
    }

    @Test
    public void onTheRouteTellsDelayPlaceAndStationsAhead() {
        TrackResult late = track(23.5, 87.3, 110, "ASN");
        assertEquals("9 min late", late.delayText);
        // nearestKm is the same whole-kilometre figure that positionText prints.
        assertEquals("2 km from Durgapur", late.positionText);
        assertEquals("DGR", late.nearestCode);
        assertEquals(2, late.nearestKm);
        assertEquals("12301 Howrah Rajdhani Express", late.trainNumber + " " + late.trainName);
        // Each row gives code, km to go, scheduled and expected arrival, and whether the train
        // stops; KQR is the only non-stopping row, and every expected time is 9 minutes past
        // schedule.
        assertEquals(Arrays.asList("ASN 40 15:10 15:19 true", "DHN 99 15:55 16:04 true", "GMO 130 16:20 16:29 true",
                "KQR 230 17:30 17:39 false", "GAYA 298 18:20 18:29 true"), describe(late));
        // Twenty minutes earlier at the same point the train is on time, and expected equals
        // scheduled.
        TrackResult early = track(23.5, 87.3, 90, "ASN");
        assertEquals("On time", early.delayText);
        assertEquals("ASN 40 15:10 15:10 true", describe(early).get(0));
    }

    private static List<String> describe(TrackResult result) {
        List<String> rows = new ArrayList<>();
        for (UpcomingStation station : result.upcomingStations) {
            rows.add(station.stationCode + " " + station.distanceToGo + " " + station.schArr + " "
                    + station.expArr + " " + station.isStoppingStn);
        }
        return rows;
    }

    @Test
    public void reachedAtOrPastTheDestinationElseTheLastStation() {
        assertFalse(track(23.5, 87.3, 100, "ASN").isReached());
        // Standing at ASN at minute 130 counts as reached.
        assertTrue(track(23.6897, 86.9747, 130, "ASN").isReached());
        // Past ASN it is still reached, and the lowercase asn matches too, while an empty
        // destination is not reached.
        assertTrue(track(23.79, 86.43, 175, "asn").isReached());
        assertFalse(track(23.79, 86.43, 175, "").isReached());
        // NDLS is not on this route, so it counts as reached only at the last station, here the
        // fix at minute 320.
        assertFalse(track(23.79, 86.43, 175, "NDLS").isReached());
        assertTrue(track(24.8028, 84.9994, 320, "NDLS").isReached());
    }

    @Test
    public void savedStationsOnTheRoute() {
        Launch.app().getSharedPreferences("SQView", 0).edit()
                .putString("STN", "{\"Asansol Jn\":\"ASN\",\"Durgapur\":\"DGR\",\"New Delhi\":\"NDLS\"}").commit();
        // With false only ASN comes back; with true DGR comes ahead of it, and NDLS is in neither
        // list.
        assertEquals(Collections.singletonList("ASN"), tracker.savedStationCodes(false));
        assertEquals(Arrays.asList("DGR", "ASN"), tracker.savedStationCodes(true));
    }
}
