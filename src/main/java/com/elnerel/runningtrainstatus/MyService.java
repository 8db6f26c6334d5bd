/*
 * Runs a foreground service that follows one train trip by passing positions, with the destination
 * station code, to a TripTracker and turning each TrackResult into an ongoing notification or a
 * stop decision. Positions come from fused-location fixes and, when GPS looks off but the network
 * is connected, from a server lookup of the current GSM cell done by CellLookupTask.
 * onStartCommand creates the tracker, pending intents and registrations that both position paths
 * rely on. The location callback and CellLookupTask share per-status counters that end tracking
 * once a status repeats past its limit. A handler loop started in onCreate watches the time since
 * the last usable fix.
 */
package com.elnerel.runningtrainstatus;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.RemovalContinuation;
import com.elnerel.runningtrainstatus.models.UpcomingStation;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import o.NetworkHelper;
import o.NetworkState;
import o.TrackResult;
import o.TripLog;
import o.TripTracker;
import o.zzbhm;

import org.json.JSONObject;

public class MyService extends Service {

    /**
     * Intent extra keys: EXTRA_STOP marks the notification's stop action, and the other two carry
     * the destination code and the trip JSON from the starting intent into the tracker and the
     * activity intents.
     */
    private static final String EXTRA_STOP = "com.elnerel.runningtrainstatus.stop";
    private static final String EXTRA_TO_STATION_CODE = "com.elnerel.rts.to_stn_code";
    private static final String EXTRA_JSON = "com.elnerel.rts.json";
    private static final String NOTIF_NAV_CHANNEL_FG = "fg_notif_tracking";

    /**
     * Passed to tracker.savedStationCodes on every notification build, so a change takes effect on
     * the next update.
     */
    public static boolean includeAll;
    /**
     * Static, so it outlives a single service instance; it blocks a second start from
     * re-registering, is cleared in unregisterListeners, and makes CellLookupTask drop results
     * that arrive after tracking stopped.
     */
    private static boolean running;

    /**
     * Refreshed only by results with status 0, so failing results let the refresh loop's timers
     * keep growing.
     */
    long lastFixTime;
    /**
     * Drives the refresh loop: the first run after 60000 ms, then every 2 × 60000 ms, and the
     * "Turn on GPS" warning after 15 × 60000 ms = 900000 ms without a usable fix.
     */
    long checkIntervalMillis = 60000L;
    /**
     * A cell lookup is tried only once more than 120000 ms have passed since the last usable fix.
     */
    long cellLookupAfterMillis = 120000L;

    private BroadcastReceiver providerReceiver;
    /**
     * Set by the provider receiver and forced true by any fused fix; while true, both cell-lookup
     * paths stay idle.
     */
    boolean gpsEnabled;
    boolean networkEnabled;
    private PendingIntent stopIntent;
    private PendingIntent trainIntent;
    private PendingIntent trackIntent;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private CellStateListener cellListener;
    private LocationCallback locationCallback;
    private TripTracker tracker;
    private TrackResult trackResult;
    Handler handler;
    /**
     * Counters for repeated non-zero statuses; a status 0 result does not reset them, so they add
     * up over the whole trip. Tracking stops when a counter exceeds its limit, e.g. maxDelay 15
     * stops on the 16th delay result.
     */
    private int outOfBoundsCount = 0;
    private int farPolyCount = 0;
    private int maxFarPoly = 50;
    private int delayCount = 0;
    private int maxDelay = 15;
    private int farAheadCount = 0;
    private int maxFarAhead = 10;
    private int reachedCount = 0;
    private int maxReached = 15;

    private TripLog tripLog;

    /**
     * The receiver is built here but registered only in onStartCommand after the fine-location
     * check passes.
     */
    public MyService() {
        providerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored before matching, which avoids calling
                // matches on null.
                if (intent.getAction() == null) { return; }
                if (LocationManager.PROVIDERS_CHANGED_ACTION.matches(intent.getAction())) {
                    RunningTrainStatusActivity.trace();
                    LocationManager locationManager =
                            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        // Both flags mirror the system provider settings at the time of the
                        // broadcast.
                        gpsEnabled = locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
                        networkEnabled = locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER);
                        RunningTrainStatusActivity.trace();
                        RunningTrainStatusActivity.trace();
                    }
                }
            }
        };
    }

    @Override
    public void onCreate() {
        RunningTrainStatusActivity.trace();

        tripLog = new TripLog(this);
        locationClient = new FusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {

            @Override
            public final void onLocationResult (LocationResult locationResult) {
                // A delivered fix proves location works, so gpsEnabled is forced true, which
                // suppresses cell lookups until a provider change reports otherwise.
                super.onLocationResult(locationResult);
                gpsEnabled = true;
                trackResult = tracker.track(locationResult.getLastLocation(), toStationCode, true);
                // Only status 0 updates the notification; id 12345678 matches startForeground, so
                // it replaces the foreground notification in place.
                if (trackResult.status == 0) {
                    String title = trackResult.delayText+". ";
                    Notification fgNotification = buildNotification (title,
                            trackResult.positionText,
                            trackResult);
                    notificationManager.notify(12345678, fgNotification);
                    // A trip counts as reached when the result reports it, or when nearestCode
                    // equals the destination code and nearestKm is below 2. Stopping
                    // needs more than maxReached such results, so with 15 the 16th one ends
                    // tracking.
                    if (trackResult.isReached()
                            || (trackResult.nearestCode.equalsIgnoreCase(toStationCode) && trackResult.nearestKm <2)) {
                        reachedCount++;
                        if (reachedCount > maxReached) { stopTracking("USER REACHED"); }
                    }
                    lastFixTime = System.currentTimeMillis();
                }
                else {
                    // Statuses 4 and 256 are passed over without counting; 8 and 64 are not
                    // counted either, while 1, 2, 16 and 32 each advance their own counter.
                    int status = trackResult.status;
                    if (status != 4 && status != 256) {
                        String title = MyService.this.getApplicationContext().getString(R.string.notif_status_off_trip);
                        switch (status) {
                            case 1:
                                outOfBoundsCount++;
                                // Out-of-bounds uses a literal limit, so the 26th such result
                                // stops tracking.
                                if (outOfBoundsCount > 25) {
                                    stopTracking("OUT BOUNDS");
                                }
                                break;
                            case 2:
                                farPolyCount++;
                                if (farPolyCount >maxFarPoly) { stopTracking("FAR POLY"); }
                                break;
                            case 8:
                                title = MyService.this.getApplicationContext().getString(R.string.notif_status_inaccurate);
                                break;
                            case 16:
                                delayCount++;
                                if (delayCount > maxDelay) { stopTracking("EXCEEDS DELAY"); }
                                break;
                            case 32:
                                farAheadCount++;
                                if (farAheadCount > maxFarAhead) { stopTracking("FAR AHEAD"); }
                                break;
                            case 64:
                                title = MyService.this.getApplicationContext().getString(R.string.notif_status_no_data);
                                break;
                            default:
                                break;
                        }
                    }
                }
                locationResult.getLastLocation();
                RunningTrainStatusActivity.trace();
            }
        };

        // Final request: updates every 30000 ms at high accuracy, but accepted as often as every
        // 2000 ms.
        locationRequest = new LocationRequest();
        LocationRequest.checkInterval (30000L);
        locationRequest.interval = 30000L;
        // the fastest interval is only derived while it has not been set explicitly
        if (!locationRequest.explicitFastestInterval) {
            locationRequest.fastestInterval = 5000L;
        }
        // Setting the fastest interval explicitly afterwards replaces the 5000 ms derived value
        // with 2000 ms.
        LocationRequest.checkInterval (2000L);
        locationRequest.explicitFastestInterval = true;
        locationRequest.fastestInterval = 2000L;
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; setSound(null, null) makes the channel
        // silent, so the frequent updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.notif_channel_tracking);
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIF_NAV_CHANNEL_FG, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Seeds the timer at creation, so the refresh loop measures "no fix yet" from service
        // start.
        lastFixTime = System.currentTimeMillis();

        // Created on the thread running onCreate, so the refresh loop runs on that thread's
        // looper.
        handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                RunningTrainStatusActivity.trace();
                long sinceMs = System.currentTimeMillis() - lastFixTime;
                boolean allowCell = NetworkState.INSTANCE.isConnected(MyService.this);
                // The warning needs all three: no network, GPS not seen as on, and more than
                // 900000 ms since the last usable fix.
                if (!allowCell && !gpsEnabled
                        && (sinceMs > 15*checkIntervalMillis)) {
                    notificationManager.notify(12345678,
                            buildNotification("Turn on GPS or Internet",
                                    "Waiting for your location",
                                    null));
                }
                // With the loop's timing the first run that can pass this test is at 180000 ms,
                // the first one after the 120000 ms threshold.
                if (sinceMs > cellLookupAfterMillis) {
                    String cellKey = currentCellKey();
                    RunningTrainStatusActivity.trace();
                    // currentCellKey returns null when permissions are missing or the cell cannot
                    // be read, which skips the lookup.
                    if (cellKey != null && !gpsEnabled && allowCell) {
                        CellLookupTask cellLookupTask = new CellLookupTask(MyService.this, cellKey);
                        cellLookupTask.execute();
                    }
                }
                // The first run comes 60000 ms after onCreate, then the loop reposts itself every
                // 2 × 60000 ms = 120000 ms. It ends when stopTracking or onDestroy removes it.
                handler.postDelayed(this, 2*checkIntervalMillis);
            }
        };

        // Starts the loop; onStartCommand does not restart it, so it runs once per service
        // instance.
        handler.postDelayed(refreshRunnable, checkIntervalMillis);
    }

    private String toStationCode;
    private String tripJson;
    private Runnable refreshRunnable;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        RunningTrainStatusActivity.trace();

        // Set only by the stop PendingIntent built below, used by the notification's stop buttons.
        boolean stopFlag = intent.getBooleanExtra(EXTRA_STOP, false);
        if (stopFlag) {
            stopTracking("USER REMOVED");
        } else {
            // A start while already tracking is ignored, so the destination and trip from the
            // first start stay in use.
            if (!running) {
                String title = "Waiting for location";
                Notification fgNotification = buildNotification(title, "", null);
                // Promotes the service with a placeholder notification before any result exists;
                // buildNotification gets a null result, so only labels are filled.
                startForeground(12345678, fgNotification);

                toStationCode = intent.getStringExtra(EXTRA_TO_STATION_CODE);
                tripJson = intent.getStringExtra(EXTRA_JSON);

                Intent stopIntent1 = new Intent(this, MyService.class);
                stopIntent1.putExtra(EXTRA_STOP, true);
                // From Android M the PendingIntents are immutable; older versions use
                // FLAG_UPDATE_CURRENT instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    stopIntent =
                            PendingIntent.getService(this, 0, stopIntent1,
                                    PendingIntent.FLAG_IMMUTABLE);
                } else {
                    stopIntent =
                            PendingIntent.getService(this, 0, stopIntent1,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Current millis cut to int, used as the request code for both activity
                // PendingIntents, so those built on a new start get a different code from earlier
                // ones; the two still differ from each other because they target different
                // components.
                int buttonTime = (int)System.currentTimeMillis();
                Intent trainIntent1 = new Intent(this, zzbhm.class);
                trainIntent1.putExtra(EXTRA_JSON, tripJson);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    trainIntent =
                            PendingIntent.getActivity(this, buttonTime, trainIntent1,
                                    PendingIntent.FLAG_IMMUTABLE);
                } else {
                    trainIntent =
                            PendingIntent.getActivity(this, buttonTime, trainIntent1,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                }

                Intent trackIntent1 = new Intent(this, TrackView.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running TrackView instead of stacking a new
                // one on every tap.
                trackIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                trackIntent1.putExtra(EXTRA_JSON, tripJson);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    trackIntent =
                            PendingIntent.getActivity(this, buttonTime, trackIntent1,
                                    PendingIntent.FLAG_IMMUTABLE);
                } else {
                    trackIntent =
                            PendingIntent.getActivity(this, buttonTime, trackIntent1,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                }

                RunningTrainStatusActivity.trace();
                RunningTrainStatusActivity.trace();

                // The tracker must exist before location updates are requested, since the callback
                // and CellLookupTask call it directly.
                tracker = new TripTracker(MyService.this.getApplicationContext(), tripJson);

                // Set before the registrations, so a later failing registration still leaves the
                // service marked as running.
                running = true;

                telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                cellListener = new CellStateListener();
                try {
                    // Cell location updates may be refused without permission; the
                    // SecurityException is swallowed and tracking continues without this listener.
                    telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                } catch (SecurityException SE) {
                    RunningTrainStatusActivity.trace();
                }

                // Location updates and the provider receiver are registered only when the
                // permission check passes. Otherwise only the refresh loop and the cell listener,
                // where the system lets it listen, feed the tracker.
                try {
                    if (NetworkHelper.hasPermission (this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        locationClient.requestLocationUpdates (locationRequest, locationCallback,
                                Looper.myLooper());
                        registerReceiver (providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                    }
                } catch (SecurityException SE) {
                    RunningTrainStatusActivity.trace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        RunningTrainStatusActivity.trace();
        return null;
    }

    /**
     * Each automatic or user stop runs this order: log the reason, cancel the loop, drop
     * listeners, remove the notification, then stopSelf. stopSelf leads to onDestroy, which
     * repeats the cancel and unregister; a repeated unregisterReceiver throws
     * IllegalArgumentException, which unregisterListeners catches.
     */
    private void stopTracking(String reason) {
        RunningTrainStatusActivity.logEvent("NotifTracker", "OFF", reason, this);
        handler.removeCallbacks(refreshRunnable);
        unregisterListeners();
        stopForeground (true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        RunningTrainStatusActivity.trace();
        // Also covers the system destroying the service without stopTracking, so the loop cannot
        // repost on a dead service.
        handler.removeCallbacks(refreshRunnable);
        unregisterListeners();
        super.onDestroy();
    }

    /**
     * All steps share one try, so an exception stops the remaining steps.
     */
    private void unregisterListeners() {
        RunningTrainStatusActivity.trace();
        try {
            // Removes the fused-location registration made in onStartCommand, found by the
            // callback's listener key.
            locationClient.doUnregisterEventListener(
                    ListenerHolders.createListenerKey (locationCallback, "LocationCallback"))
                    .continueWith(new RemovalContinuation());
            if(telephonyManager != null) {
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
            }
            // Cleared before unregisterReceiver because that call throws when the receiver was
            // never registered (fine-location check failed), and running must still end up false.
            running = false;
            unregisterReceiver(providerReceiver);
        }
        catch (Exception e) {
            if (e instanceof SecurityException) {
                RunningTrainStatusActivity.trace();
            }
            else if (e instanceof IllegalArgumentException) {
                RunningTrainStatusActivity.trace();
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a small view with title, text, time and stop/track buttons, and a large view that,
     * when a result is given, lists upcoming stopping stations. stationCodes is refreshed on every
     * call from the tracker's saved stations, or set to an empty list before a tracker exists.
     */
    private Notification buildNotification(String title, String text, TrackResult result) {

        if (tracker != null) { stationCodes = tracker.savedStationCodes (includeAll); }
        else { stationCodes = new ArrayList<>(); }
        Date date = new Date();
        // Clock shown as 24-hour HH:mm with English digits, independent of the device locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

        RemoteViews notificationSmall = new RemoteViews(getPackageName(), R.layout.notif_small);
        RemoteViews notificationLarge = new RemoteViews(getPackageName(), R.layout.notif_big);
        RemoteViews stationLayout = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.station_header);

        notificationLarge.setTextViewText (R.id.order, getApplicationContext().getString(R.string.notif_train));
        notificationLarge.setTextViewText (R.id.passed, getApplicationContext().getString(R.string.notif_passed));
        notificationLarge.setTextViewText (R.id.on_time_status, getApplicationContext().getString(R.string.notif_stop));
        stationLayout.setTextViewText (R.id.station_name_view, getApplicationContext().getString(R.string.notif_header_station));
        stationLayout.setTextViewText (R.id.distance_to_go, getApplicationContext().getString(R.string.notif_header_distance));
        stationLayout.setTextViewText (R.id.scheduled_arrival, getApplicationContext().getString(R.string.notif_header_scheduled));
        stationLayout.setTextViewText (R.id.expected_arrival, getApplicationContext().getString(R.string.notif_header_expected));

        notificationSmall.setTextViewText (R.id.title, title);
        notificationSmall.setTextViewText (R.id.text, text);
        notificationSmall.setTextViewText (R.id.time, simpleDateFormat.format(date));
        notificationSmall.setOnClickPendingIntent (R.id.stop_button, stopIntent);
        notificationSmall.setOnClickPendingIntent (R.id.nextview, trackIntent);

        // Clears the section before rows are added, so only the header and the rows built below
        // are shown.
        notificationLarge.removeAllViews (R.id.section_details);

        // A null result (placeholder notifications) leaves the large view with its static labels
        // only.
        if (result != null) {
            notificationLarge.setTextViewText (R.id.served_trip,
                    result.trainNumber+" "+result.trainName);
            notificationLarge.setTextViewText (R.id.time, simpleDateFormat.format(date));
            notificationLarge.setTextViewText (R.id.text, text);
            notificationLarge.setOnClickPendingIntent (R.id.on_time_status, stopIntent);
            notificationLarge.setOnClickPendingIntent (R.id.order, trainIntent);
            notificationLarge.setOnClickPendingIntent (R.id.expand, trackIntent);

            CharSequence separatorText;
            ArrayList<UpcomingStation> upcomingStations = result.upcomingStations;
            int count = upcomingStations.size();
            boolean destFound = false;
            boolean endOfList = false;
            boolean expand = false;
            // The header row is added only when at least one upcoming station exists.
            if (count > 0) {
                notificationLarge.addView(R.id.section_details, stationLayout);
            }
            int displayed = 0;
            // Shows the first three stopping stations, then skips ahead to the first stopping
            // station at or after the destination, a saved station or the list's end, adds it
            // after a separator and stops. Example: stops A, C, D, E with E the destination shows
            // A, C, D, then the separator and E.
            for (int i = 0; i < count; i++) {
                // An empty destination code never matches, so then only the list end or a saved
                // station can end the list early.
                if (!toStationCode.equalsIgnoreCase("") &&
                        upcomingStations.get(i).stationCode.equalsIgnoreCase(toStationCode)) {
                    destFound = true;
                } else {
                    // endOfList is set only for the last entry, and only when it is not the
                    // destination.
                    if (i == count - 1) {
                        endOfList = true;
                    }
                }
                // Once a saved station code is seen, expand stays true, so the next stopping
                // station ends the list with the saved-row layout.
                if (stationCodes.contains(upcomingStations.get(i).stationCode)) {
                    expand = true;
                }
                // Non-stopping stations are never shown; destFound also stays true, so a
                // non-stopping destination makes the next stopping station the final row.
                if (upcomingStations.get(i).isStoppingStn &&
                        (displayed < 3 || endOfList || destFound
                                || expand)) {

                    if ((endOfList || destFound || expand)) {
                        RemoteViews separatorView = new RemoteViews(getApplicationContext().getPackageName(),
                                R.layout.station_separator);
                        // A saved station is labelled with the destination separator, the list end
                        // with the last-station one.
                        if (destFound || expand) {
                            separatorText = getApplicationContext().getString(R.string.notif_destination);
                        }
                        else {
                            separatorText = getApplicationContext().getString(R.string.notif_last_station);
                        }
                        separatorView.setTextViewText(R.id.stoppage_section_break_text, separatorText);
                        notificationLarge.addView(R.id.section_details, separatorView);
                    }
                    String packageName = getApplicationContext().getPackageName();
                    int layoutId = R.layout.station_row;
                    if (expand) { layoutId = R.layout.station_row_saved; }
                    RemoteViews stationSections = new RemoteViews(packageName, layoutId);

                    stationSections.setTextViewText (R.id.station_name_view, upcomingStations.get(i).stationName);
                    // Appending "" turns the distance into text for setTextViewText.
                    stationSections.setTextViewText (R.id.distance_to_go,
                            upcomingStations.get(i).distanceToGo+"");
                    stationSections.setTextViewText (R.id.scheduled_arrival, upcomingStations.get(i).schArr);
                    stationSections.setTextViewText (R.id.expected_arrival, upcomingStations.get(i).expArr);

                    notificationLarge.addView(R.id.section_details, stationSections);
                    displayed++;
                    if (destFound || endOfList || expand) {
                        break;
                    }
                }
            }

        }
        // Ongoing, so the user cannot swipe it away; stopping goes through the stop buttons.
        NotificationCompat.Builder notBuilder =
                new NotificationCompat.Builder(this, NOTIF_NAV_CHANNEL_FG)
                        .setCustomContentView (notificationSmall)
                        .setCustomBigContentView (notificationLarge)
                        .setContentTitle (title)
                        .setOngoing (true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon (R.drawable.ic_notif_train)
                        .setContentText (text)
                        .setWhen (System.currentTimeMillis());
        // From Android O the channel id must match the channel created in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notBuilder.setChannelId (NOTIF_NAV_CHANNEL_FG);
        }
        return notBuilder.build();
    }

    private List<String> stationCodes;

    /**
     * Builds "mcc-mnc-lac-cid" from the given cell: the first three characters of the operator
     * string are the MCC, the rest the MNC, e.g. "12345" gives "123-45-<lac>-<cid>". Returns ""
     * for non-GSM phones, a null operator, or any exception such as a too-short operator string.
     */
    private String cellKey(GsmCellLocation cl) {
        try {
            if (telephonyManager != null &&
                    telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                String op = telephonyManager.getNetworkOperator();
                if (op != null) {
                    int mcc = Integer.parseInt(op.substring(0, 3));
                    int mnc = Integer.parseInt(op.substring(3));
                    int cellId = cl.getCid();
                    int lac = cl.getLac();
                    return mcc+"-"+mnc+"-"+lac+"-"+cellId;
                }
                RunningTrainStatusActivity.trace();
            } else {
                RunningTrainStatusActivity.trace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            RunningTrainStatusActivity.trace();
        }
        return "";
    }

    /**
     * Same key format as cellKey, but it reads the current cell itself, needs both fine and coarse
     * location permission, returns null rather than "" on failure, and records each key it builds
     * in the trip log.
     */
    private String currentCellKey() {
        try {
            if (ContextCompat.checkSelfPermission (this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission (this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                RunningTrainStatusActivity.trace();
                return null;
            }
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // A non-GSM cell location would fail the cast and a null one would fail at getCid;
                // both land in the catch and yield null.
                GsmCellLocation cl = (GsmCellLocation) tm.getCellLocation();
                String op = tm.getNetworkOperator();
                if (op != null) {
                    int mcc = Integer.parseInt(op.substring(0, 3));
                    int mnc = Integer.parseInt(op.substring(3));
                    int cellId = cl.getCid();
                    int lac = cl.getLac();
                    String cellKey = mcc+"-"+mnc+"-"+lac+"-"+cellId;
                    tripLog.append (1, cellKey);
                    return cellKey;
                }
                RunningTrainStatusActivity.trace();
            } else {
                RunningTrainStatusActivity.trace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            RunningTrainStatusActivity.trace();
        }
        return null;
    }

    /**
     * Registered in onStartCommand and removed in unregisterListeners; each GSM cell change can
     * start a lookup without waiting for the refresh loop.
     */
    final class CellStateListener extends PhoneStateListener {

        private MyService myService;

        CellStateListener() {
            myService = MyService.this;
        }

        @Override
        public final void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            if (location instanceof GsmCellLocation) {
                GsmCellLocation cellLocation = (GsmCellLocation) location;
                String cellKey = myService.cellKey(cellLocation);
                RunningTrainStatusActivity.trace();
                // cellKey returns "" on failure, so an empty key skips the lookup; otherwise the
                // same GPS-off and network-connected conditions as the refresh loop apply.
                if (!cellKey.equalsIgnoreCase("") && !myService.gpsEnabled &&
                        NetworkState.INSTANCE.isConnected (myService)) {
                    CellLookupTask cellLookupTask = new CellLookupTask(myService, cellKey);
                    cellLookupTask.execute();
                }
            }
        }
    }

    /**
     * The task holds the service only weakly, so a lookup still in flight does not keep a stopped
     * service in memory. Both stages do nothing once the reference is cleared, and the result is
     * dropped once tracking has stopped.
     */
    static final class CellLookupTask extends AsyncTask<Void, Void, String[]> {

        private WeakReference<MyService> serviceRef;

        private String cellKey;

        CellLookupTask(MyService myService, String cellKey) {
            serviceRef = new WeakReference<>(myService);
            this.cellKey = cellKey;
        }

        @Override
        protected final String[] doInBackground(Void... aVoid) {
            MyService myService = serviceRef.get();
            if (myService != null) {
                // The cell key is sent as the form field "key" on the background thread.
                String params = "key="+cellKey;
                RunningTrainStatusActivity.trace();
                return NetworkHelper.post (2, params,
                        "geo_fence", this);
            } else {
                return null;
            }
        }

        @Override
        protected final void onPostExecute(String[] response) {
            super.onPostExecute(response);
            MyService myService = serviceRef.get();
            // Results are also dropped after cancellation or once tracking stopped, since running
            // is cleared in unregisterListeners.
            if (myService != null && !isCancelled() && running) {
                // response[0] holds the transport status as text, response[1] the JSON body.
                String statusCode = response[0];
                if (statusCode.equalsIgnoreCase("200")) {
                    try {
                        JSONObject cellResult = new JSONObject(response[1]);
                        // Both the transport status in response[0] and the response_code inside
                        // the JSON body in response[1] must be 200 before a position is built.
                        if (cellResult.getInt("response_code") == 200) {
                            // The looked-up coordinates become a Location stamped with the current
                            // time and accuracy -1, then go through the same tracker call as a
                            // fused fix.
                            Location location = new Location("its-cell");
                            location.setLatitude(cellResult.getDouble("lat"));
                            location.setLongitude(cellResult.getDouble("lng"));
                            location.setAccuracy(-1);
                            location.setTime(System.currentTimeMillis());
                            RunningTrainStatusActivity.trace();
                            // From here the handling matches the location callback, except the
                            // title ends in a space instead of ". ".
                            myService.trackResult =
                                    myService.tracker.track(location,
                                            myService.toStationCode, true);
                            if (myService.trackResult.status == 0) {
                                String title = myService.trackResult.delayText+" ";
                                Notification fgNotification = myService.buildNotification (title,
                                        myService.trackResult.positionText,
                                        myService.trackResult);
                                myService.notificationManager.notify(12345678, fgNotification);

                                if (myService.trackResult.isReached()
                                        || (myService.trackResult.nearestCode.equalsIgnoreCase(myService.toStationCode)
                                        && myService.trackResult.nearestKm <2)) {
                                    myService.reachedCount++;
                                    if (myService.reachedCount > myService.maxReached) {
                                        myService.stopTracking("USER REACHED");
                                    }
                                }
                                // Refreshing lastFixTime makes the refresh loop wait another
                                // 120000 ms before its next cell lookup.
                                myService.lastFixTime = System.currentTimeMillis();

                            }
                            else {
                                int status = myService.trackResult.status;
                                if (status != 4 && status != 256) {
                                    String title = myService.getApplicationContext().getString(R.string.notif_status_off_trip);
                                    switch (status) {
                                        case 1:
                                            myService.outOfBoundsCount++;
                                            if (myService.outOfBoundsCount > 25) {
                                                myService.stopTracking("OUT BOUNDS");
                                            }
                                            break;
                                        case 2:
                                            myService.farPolyCount++;
                                            if (myService.farPolyCount > myService.maxFarPoly) {
                                                myService.stopTracking("FAR POLY");
                                            }
                                            break;
                                        case 8:
                                            title = myService.getApplicationContext().getString(R.string.notif_status_inaccurate);
                                            break;
                                        case 16:
                                            myService.delayCount++;
                                            if (myService.delayCount > myService.maxDelay) {
                                                myService.stopTracking("EXCEEDS DELAY");
                                            }
                                            break;
                                        case 32:
                                            myService.farAheadCount++;
                                            if (myService.farAheadCount > myService.maxFarAhead) {
                                                myService.stopTracking("FAR AHEAD");
                                            }
                                            break;
                                        case 64:
                                            title = myService.getApplicationContext().getString(R.string.notif_status_no_data);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
