package o;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The trip log: one line a record in trip.log of the app's files directory.
 */
public class TripLog {

    private final File file;

    public TripLog(Context context) {
        file = new File(context.getFilesDir(), "trip.log");
    }

    /** Appends "time type text". */
    public void append(int type, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + type + " " + text + "\n");
        } catch (IOException e) {
            Log.w("TripLog", "cannot write " + file, e);
        }
    }
}
