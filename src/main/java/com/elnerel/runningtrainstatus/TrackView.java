/*
 * Shows a trip's route as a plain list: the trip JSON comes from the intent, TripTracker parses
 * it, and every station in route order becomes one row, whether or not the train stops there.
 */
package com.elnerel.runningtrainstatus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import o.TripTracker;

/**
 * The trip's route: one row per station with its km and "code - name".
 */
public class TrackView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TripTracker throws IllegalArgumentException on unreadable trip JSON, so a bad extra
        // fails onCreate.
        TripTracker trip = new TripTracker(this, getIntent().getStringExtra("com.elnerel.rts.json"));
        ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (TripTracker.Station station : trip.stations) {
            // The km value is rounded to whole km. For example, 12.6 at station AB named Alpha
            // gives "13 km  AB - Alpha".
            rows.add(Math.round(station.km) + " km  " + station.code + " - " + station.name);
        }
        ListView list = new ListView(this);
        list.setAdapter(rows);
        setContentView(list);
    }
}
