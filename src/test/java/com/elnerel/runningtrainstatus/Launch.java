/*
 * Drives the app end to end in one Robolectric test. run starts the local ITS server, points the
 * app at it through the its.server property, grants location, and then takes the search path or
 * the service path picked by the start property. The server is stopped in every case. The static
 * helpers feed user and device input (typing, tapping, GPS fixes, cell changes) and read back the
 * screen or the notification. Helpers that trigger work then idle the main looper, since
 * Robolectric runs posted callbacks only when it is idled.
 */
package com.elnerel.runningtrainstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import its.ItsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric: mvn -q test -Dtest=Launch with
 * -Dstart=SQView [-Dtrainq=true] [-Dquery=TEXT [-Dpick=N]], or
 * -Dstart=MyService -Dto=CODE [-Dtrip=FILE] [-Dfixes="lat,lng,minute;..."] [-Dcell=mcc-mnc-lac-cid].
 * It starts the stand-in server, grants the location permissions as a user would and prints what
 * the screen or the notification shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * A path relative to the working directory, overridden by -Dtrip.
     */
    static final String TRIP = "stubs/trip-12301.json";

    @Test
    public void run() throws Exception {
        // The server starts first so that its.server is set before the app connects.
        // NetworkHelper.server reads that property on every call.
        ItsServer server = startServer();
        grantLocation();
        try {
            if ("MyService".equals(System.getProperty("start"))) {
                runService();
            } else {
                runSearch();
            }
        } finally {
            // Runs even when a path throws, so the server never outlives the test.
            server.stop();
        }
    }

    private static void runSearch() {
        // setup takes the activity through create, start and resume. Boolean.getBoolean gives
        // false when -Dtrainq is unset.
        SQView view = Robolectric.buildActivity(SQView.class, new Intent()
                .putExtra("trainq", Boolean.getBoolean("trainq"))).setup().get();
        System.out.println("SQView: " + view.getTitle() + " " + rows(view));
        String query = System.getProperty("query");
        if (query == null) {
            return;
        }
        search(view, query);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("message: " + ((TextView) view.findViewById(R.id.squery_message)).getText());
        System.out.println("rows: " + rows(view));
        String pick = System.getProperty("pick");
        // The pick is passed on as a list position, where 0 is the header. Pick 2 therefore
        // returns adapter item 1, while pick 0 hits the header and sets no result, printing
        // "none".
        if (pick != null && Integer.parseInt(pick) <= view.adapter.getCount()) {
            pickRow(view, Integer.parseInt(pick));
            Intent result = shadowOf(view).getResultIntent();
            System.out.println("result " + shadowOf(view).getResultCode() + ": "
                    + (result == null ? "none" : result.getStringExtra("code") + " - " + result.getStringExtra("name")));
        }
    }

    private static void runService() throws Exception {
        String trip = Files.readString(Path.of(System.getProperty("trip", TRIP)));
        long start = new org.json.JSONObject(trip).getLong("start");
        // The clock is set to the trip's start plus -Dminute (default 0) before the service
        // starts. For example, -Dminute=30 puts it 1,800,000 ms after start.
        SystemClock.setCurrentTimeMillis(start + Long.getLong("minute", 0) * 60000);
        startService(trip, System.getProperty("to", ""));
        System.out.println(describe(notification()));
        String fixes = System.getProperty("fixes", "");
        // An unset fixes property gives a single blank piece, which the isBlank check skips.
        for (String fix : fixes.split(";")) {
            if (!fix.isBlank()) {
                String[] parts = fix.split(",");
                // Double.parseDouble tolerates surrounding spaces but Long.parseLong does not,
                // hence the trim. For "10.5,76.2, 15" the fix time is start plus 900,000 ms.
                feed(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                        start + Long.parseLong(parts[2].trim()) * 60000);
                System.out.println("fix " + fix + "\n" + describe(notification()));
            }
        }
        String cell = System.getProperty("cell");
        if (cell != null) {
            Notification before = notification();
            changeCell(cell);
            // The wait compares object identity and ends once the manager holds a newly posted
            // notification under the same id.
            await(() -> notification() != before);
            System.out.println("cell " + cell + "\n" + describe(notification()));
        }
    }

    // Helpers shared with the tests.

    static ItsServer startServer() throws Exception {
        ItsServer server = ItsServer.start(0);
        System.setProperty("its.server", "127.0.0.1:" + server.port());
        return server;
    }

    static void grantLocation() {
        // Robolectric's shadow application grants the permissions, so
        // ContextCompat.checkSelfPermission returns PERMISSION_GRANTED for both.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) {
        // nanoTime is monotonic, so the 10 s deadline (10,000,000,000 ns) is unaffected by
        // SystemClock.setCurrentTimeMillis above.
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            // Each pass runs all main-looper tasks that are due, then checks the condition. The
            // do-while checks at least once, and the sleep gives worker threads and the server
            // time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.nanoTime() < end);
        throw new AssertionError("timed out");
    }

    /** Types the query, presses Enter and waits for the answer. */
    static void search(SQView view, String query) {
        EditText searchText = view.findViewById(R.id.squery_search_text);
        searchText.setText(query);
        searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Only ACTION_DOWN is dispatched, which is the event SearchKeyListener acts on. The wait
        // then lasts until SQView's searching flag is false.
        await(() -> !view.searching);
    }

    static List<String> rows(SQView view) {
        List<String> rows = new ArrayList<>();
        // The header belongs to the ListView, not the adapter, so index 0 here is the first result
        // row.
        for (int i = 0; i < view.adapter.getCount(); i++) {
            rows.add(String.valueOf(view.adapter.getItem(i)));
        }
        return rows;
    }

    /** Taps row N (1 is the first row under the header). */
    static void pickRow(SQView view, int row) {
        ListView list = view.findViewById(R.id.squery_results);
        // The position counts the header as 0, so row 1 reaches ResultClickListener as adapter
        // item 0.
        list.performItemClick(null, row, row);
    }

    static ServiceController<MyService> startService(String trip, String to) {
        Intent intent = new Intent(app(), MyService.class)
                .putExtra("com.elnerel.rts.to_stn_code", to)
                .putExtra("com.elnerel.rts.json", trip);
        // The trip travels under the same json extra key that TrackView reads. startCommand passes
        // flags 0 and start id 1.
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under this id, which describe prints as "no
        // notification".
        return shadowOf(manager).getNotification(12345678);
    }

    /** A GPS fix at the time, through the platform LocationManager, 30 s (the update interval) on. */
    static void feed(double lat, double lng, long time) {
        // idleFor advances the looper clock 30 s and runs tasks due in that span before the fix
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // This timestamp drives TripTracker's delay. A fix at minute 40 on a point scheduled at
        // minute 30 is 10 min late.
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns GPS off and moves the phone to the GSM cell mcc-mnc-lac-cid. */
    static void changeCell(String cell) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling after disabling GPS lets the provider-change callbacks run before the cell
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        moveToCell(cell);
    }

    /** Moves the phone to the GSM cell mcc-mnc-lac-cid. */
    static void moveToCell(String cell) {
        String[] parts = cell.split("-");
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The operator string is MCC followed by MNC. For example, "1-2-3-4" gives operator "12",
        // LAC 3 and CID 4.
        shadowOf(telephony).setNetworkOperator(parts[0] + parts[1]);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        shadowOf(telephony).setCellLocation(location);
    }

    /** The big view's station rows, each "name | km | scheduled | expected" or a separator. */
    static List<String> notificationRows(Notification notification) {
        List<String> rows = new ArrayList<>();
        // Applying the RemoteViews inflates a real view tree, so its text can be read back.
        View big = notification.bigContentView.apply(app(), null);
        ViewGroup section = big.findViewById(R.id.section_details);
        for (int i = 0; i < section.getChildCount(); i++) {
            View row = section.getChildAt(i);
            // A bare TextView child is a section separator. Any other child is taken to be a
            // ViewGroup whose cells are all TextViews.
            if (row instanceof TextView) {
                rows.add("-- " + ((TextView) row).getText() + " --");
            } else {
                List<String> cells = new ArrayList<>();
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    cells.add(String.valueOf(((TextView) ((ViewGroup) row).getChildAt(j)).getText()));
                }
                rows.add(String.join(" | ", cells));
            }
        }
        return rows;
    }

    static String describe(Notification notification) {
        if (notification == null) {
            return "no notification";
        }
        // The title and text come from the notification's extras, joined with " / ".
        StringBuilder text = new StringBuilder("notification: ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (String row : notificationRows(notification)) {
            text.append("\n  ").append(row);
        }
        return text.toString();
    }
}
