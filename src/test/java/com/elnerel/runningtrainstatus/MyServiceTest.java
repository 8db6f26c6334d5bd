package com.elnerel.runningtrainstatus;

import static com.elnerel.runningtrainstatus.Launch.app;
import static com.elnerel.runningtrainstatus.Launch.changeCell;
import static com.elnerel.runningtrainstatus.Launch.feed;
import static com.elnerel.runningtrainstatus.Launch.notification;
import static com.elnerel.runningtrainstatus.Launch.notificationRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;

import its.ItsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import o.zzbhm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Base instant in epoch milliseconds; the clock and every fed fix sit whole minutes after it,
     * so START + 110 * MINUTE is a fix 110 minutes in.
     */
    static final long START = 1765890000000L;
    /**
     * Milliseconds per minute, used to turn minute offsets into fix times.
     */
    static final long MINUTE = 60000;
    private ItsServer server;
    private ServiceController<MyService> service;
    /**
     * Text of the Launch.TRIP file, handed to every service start.
     */
    private String trip;

    @Before
    public void setUp() throws Exception {
        // UTC as the default zone, so the asserted clock strings such as 15:10 and 15:19 do not
        // depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = Launch.startServer();
        trip = Files.readString(Path.of(Launch.TRIP));
        // The clock sits 135 minutes after START, so the fix in startWithFixNearDurgapur, dated
        // minute 110, is 25 minutes old when fed.
        SystemClock.setCurrentTimeMillis(START + 135 * MINUTE);
        // lookups run in place, so that each is done once the main looper is idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // A test that never started the service leaves this null; otherwise the service is stopped
        // before the server goes down.
        if (service != null) {
            stop();
        }
        server.stop();
    }

    private void start(String to) {
        service = Launch.startService(trip, to);
    }

    /** Tracking to ASN with location granted and one fix near Durgapur, 9 minutes late. */
    private void startWithFixNearDurgapur() {
        Launch.grantLocation();
        start("ASN");
        feed(23.5, 87.3, START + 110 * MINUTE);
    }

    private void stop() {
        // Sends a start command whose intent has the stop extra set to true;
        // stopButtonEndsTracking sends the button's own intent through the same startCommand call
        // instead.
        service.withIntent(new Intent().putExtra("com.elnerel.runningtrainstatus.stop", true)).startCommand(0, 2);
    }

    private boolean stoppedWith(String reason) {
        // True only when all three hold: no notification is showing, the service called stopSelf,
        // and a log under RunningTrainStatus reads NotifTracker OFF plus the reason, for example
        // NotifTracker OFF USER REMOVED.
        return notification() == null && shadowOf(service.get()).isStoppedBySelf()
                && ShadowLog.getLogsForTag("RunningTrainStatus").stream()
                        .anyMatch(log -> log.msg.equals("NotifTracker OFF " + reason));
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Clicks the button in the view and returns the intent that its PendingIntent sent. */
    private static Intent click(RemoteViews views, int id, boolean activity) {
        // Inflates the RemoteViews into a real view tree, so performClick fires the PendingIntent
        // bound to that id.
        views.apply(app(), null).findViewById(id).performClick();
        // The shadow application queues started intents; this pops the next one of the asked kind,
        // and gives null if the click started nothing of that kind.
        return activity ? shadowOf(app()).getNextStartedActivity() : shadowOf(app()).getNextStartedService();
    }

    @Test
    public void startPostsWaitingForLocationAndStopExtraEndsIt() {
        start("ASN");
        // Before any fix the foreground notification already reads Waiting for location.
        assertEquals("Waiting for location", title(shadowOf(service.get()).getLastForegroundNotification()));
        stop();
        assertTrue(stoppedWith("USER REMOVED"));
    }

    @Test
    public void fixOnRouteRedrawsNotification() {
        startWithFixNearDurgapur();
        Notification shown = notification();
        // The title ends in a full stop and a space, unlike the cell-based title 6 min late, which
        // ends in a space only.
        assertEquals("9 min late. ", title(shown));
        assertEquals("2 km from Durgapur", text(shown));
        // A header, a marker row, then Asansol Jn at 40 km, scheduled 15:10 and expected 15:19,
        // the nine minutes the title gives.
        assertEquals(Arrays.asList("Station | Km | Sch. | Exp.", "-- Destination or saved station --",
                "Asansol Jn | 40 | 15:10 | 15:19"), notificationRows(shown));
    }

    @Test
    public void countersStopTrackingPastTheirLimits() {
        Launch.grantLocation();
        // lat, lng, minutes after start, the result that stops tracking, its reason, destination
        Object[][] cases = {
                {28.6, 77.2, 0, 26, "OUT BOUNDS", "ASN"},
                {22.7, 86.9, 0, 51, "FAR POLY", "ASN"},
                {23.69, 86.97, 130 + 13 * 60, 16, "EXCEEDS DELAY", "ASN"},
                {23.69, 86.97, 0, 11, "FAR AHEAD", "ASN"},
                {23.69, 86.97, 130, 16, "USER REACHED", "BWN"}};
        // Every case feeds the same fix again and again; for OUT BOUNDS, 26 fixes go in and
        // tracking must still be on before each, so it may stop only on the 26th.
        for (Object[] limit : cases) {
            // A new controller replaces the previous case's, which has by then stopped itself.
            start((String) limit[5]);
            for (int i = 1; i <= (int) limit[3]; i++) {
                // Checked before each feed, so with a limit of 16 the service must survive fixes 1
                // to 15.
                assertFalse(limit[4] + " at " + i, stoppedWith((String) limit[4]));
                feed((double) limit[0], (double) limit[1], START + (int) limit[2] * MINUTE);
            }
            // After the last fix, tracking has ended with this case's reason.
            assertTrue((String) limit[4], stoppedWith((String) limit[4]));
        }
    }

    @Test
    public void externalStopReleasesTrackingSoALaterStartSetsUpAgain() {
        startWithFixNearDurgapur();
        // Destroys the service without the stop extra.
        service.destroy();
        start("ASN");
        // The new start is back at Waiting for location rather than showing the earlier fix's
        // delay.
        assertEquals("Waiting for location", title(shadowOf(service.get()).getLastForegroundNotification()));
    }

    @Test
    public void lookupFinishingAfterStopPostsNothing() {
        Launch.grantLocation();
        start("DHN");
        // The cell lookup starts here, but its result is delivered only when the main looper is
        // idled, after the stop.
        changeCell("404-45-1234-5678");
        stop();
        idle(Duration.ZERO);
        // The late result posted no notification, and tracking stays ended with USER REMOVED.
        assertTrue(stoppedWith("USER REMOVED"));
    }

    @Test
    public void stopButtonEndsTracking() {
        startWithFixNearDurgapur();
        // The stop button's intent starts a service, not an activity, and is fed back through
        // startCommand.
        service.withIntent(click(notification().contentView, R.id.stop_button, false)).startCommand(0, 2);
        assertTrue(stoppedWith("USER REMOVED"));
    }

    @Test
    public void buttonsOpenTheTrainAndRouteScreens() {
        startWithFixNearDurgapur();
        Notification shown = notification();
        // The order button in the expanded view opens zzbhm, built here from the very intent the
        // click sent.
        zzbhm train = Robolectric.buildActivity(zzbhm.class, click(shown.bigContentView, R.id.order, true)).setup().get();
        assertEquals("12301 Howrah Rajdhani Express", train.getTitle().toString());
        // The whole timetable of the trip, each row being time, code and name, from HWH at 13:00
        // to GAYA at 18:20.
        assertEquals(Arrays.asList("13:00 HWH - Howrah Jn", "14:05 BWN - Barddhaman Jn", "15:10 ASN - Asansol Jn",
                "15:55 DHN - Dhanbad Jn", "16:20 GMO - Gomoh Jn", "18:20 GAYA - Gaya Jn"), rows(train));
        Intent route = click(shown.bigContentView, R.id.expand, true);
        // The expand button in the big view and nextview in the small view target the same
        // activity component.
        assertEquals(route.getComponent(), click(shown.contentView, R.id.nextview, true).getComponent());
        TrackView track = Robolectric.buildActivity(TrackView.class, route).setup().get();
        assertEquals(8, rows(track).size());
        // Row 2 of TrackView is Durgapur at 158 km, with two spaces after km.
        assertEquals("158 km  DGR - Durgapur", rows(track).get(2));
    }

    private static List<Object> rows(Activity activity) {
        // Expects the content view's first child to be the ListView, and reads adapter items
        // rather than drawn text.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper by the duration and runs the tasks that fall due;
        // Duration.ZERO runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void cellChangeWithGpsOffLooksUpThePosition() {
        Launch.grantLocation();
        start("DHN");
        // ItsServer has no row for this cell and answers response_code 404, so the title stays
        // Waiting for location.
        changeCell("404-45-99-99");
        idle(Duration.ZERO);
        assertEquals("Waiting for location", title(notification()));
        // A known cell gives a position 1 km from Asansol Jn and a title of 6 min late with no
        // full stop.
        changeCell("404-45-1234-5678");
        idle(Duration.ZERO);
        assertEquals("6 min late ", title(notification()));
        assertEquals("1 km from Asansol Jn", text(notification()));
    }

    @Test
    public void refreshLoopLooksUpTheCurrentCellAfterTwoMinutes() throws Exception {
        Launch.grantLocation();
        start("DHN");
        changeCell("404-45-1234-5679");
        File log = new File(app().getFilesDir(), "trip.log");
        // Two minutes in, nothing has been logged yet, since trip.log does not exist.
        idle(Duration.ofMinutes(2));
        assertFalse(log.exists());
        // By the third minute the refresh has looked up the cell, written a line with its key to
        // trip.log and moved the text to Dhanbad Jn.
        idle(Duration.ofMinutes(1));
        assertTrue(Files.readString(log.toPath()).contains(" 1 404-45-1234-5679"));
        assertEquals("0 km from Dhanbad Jn", text(notification()));
    }

    @Test
    public void warnsAfterFifteenMinutesWithoutGpsOrNetwork() {
        // No active network, and location is never granted in this test.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("ASN");
        // Fifteen minutes in the title still reads Waiting for location; by 17 minutes it asks for
        // GPS or Internet.
        idle(Duration.ofMinutes(15));
        assertEquals("Waiting for location", title(notification()));
        idle(Duration.ofMinutes(2));
        assertEquals("Turn on GPS or Internet", title(notification()));
    }

    @Test
    public void gpsTurnedOffLetsCellLookupsResume() {
        Launch.grantLocation();
        start("DHN");
        feed(23.5, 87.3, START + 110 * MINUTE);
        // Launch.moveToCell rather than changeCell: after idling, the title still shows the GPS
        // fix's 9 min late.
        Launch.moveToCell("404-45-1234-5678");
        idle(Duration.ZERO);
        assertEquals("9 min late. ", title(notification()));
        // The next changeCell is looked up and moves the text to Dhanbad Jn, so cell results are
        // applied again after the GPS fix.
        changeCell("404-45-1234-5679");
        idle(Duration.ZERO);
        assertEquals("0 km from Dhanbad Jn", text(notification()));
    }
}
