package o;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Network and permission helpers.
 */
public class NetworkHelper {

    /** The app's server, host[:port]: the system property its.server, else the app's own address. */
    public static String server() {
        return System.getProperty("its.server", "203.0.113.10");
    }

    /** Whether the permission is granted. */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts the form params to the server's endpoint and returns {HTTP status, body}; {"0", the
     * error} when the server cannot be reached. The app sends kind 2, a form post, from a task.
     */
    public static String[] post(int kind, String params, String endpoint, AsyncTask<?, ?, ?> task) {
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL("http://" + server() + "/" + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new String[]{String.valueOf(status), body};
        } catch (IOException e) {
            return new String[]{"0", e.toString()};
        }
    }
}
