package o;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The train's screen: its number and name as title and one row per stopping station,
 * "HH:mm code - name".
 */
public class zzbhm extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TripTracker trip = new TripTracker(this, getIntent().getStringExtra("com.elnerel.rts.json"));
        setTitle(trip.number + " " + trip.name);
        ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (TripTracker.Station station : trip.stations) {
            if (station.stop) {
                rows.add(trip.clock(station.arr) + " " + station.code + " - " + station.name);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(rows);
        setContentView(list);
    }
}
