/*
 * Runs one station search. doInBackground does the blocking GET on a worker thread and parses the
 * reply. onPostExecute, back on the main thread, ends SQView's search state, hides the progress
 * bar, and either fills the result lists or sets a message. The HTTP client is built once and kept
 * on the SQView, so later tasks reuse it.
 */
package com.elnerel.runningtrainstatus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Fetches a search URL off the main thread and shows the answer, a JSON object name -> code, in
 * SQView's rows.
 */
class SearchTask extends AsyncTask<String, Void, JSONObject> {

    private final SQView view;

    SearchTask(SQView view) {
        this.view = view;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        try {
            // The client is created lazily on the first search and stored on the SQView for every
            // later task.
            if (view.httpClient == null) {
                // The app's server speaks plain HTTP, so the client registers only http.
                view.httpClient = HttpClientBuilder.create().setConnectionManager(
                        new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                        .build();
            }
            // Only the first URL passed to execute is used.
            HttpResponse response = view.httpClient.execute(new HttpGet(urls[0]));
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The body is read before the status is checked. Any status other than 200 gives null,
            // as does a 200 whose body is not a JSON object, because the constructor's
            // JSONException is caught below.
            return response.getStatusLine().getStatusCode() == 200 ? new JSONObject(body) : null;
        } catch (IOException | JSONException e) {
            // Every network or parse failure becomes null, which onPostExecute shows as "Server
            // not reachable".
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject found) {
        SQView.endSearch(view, true);
        view.progressBar.setVisibility(View.GONE);
        TextView message = view.findViewById(R.id.squery_message);
        if (found == null) {
            message.setText("Server not reachable. Try again.");
        } else if (found.length() == 0) {
            message.setText("Nothing found.");
        } else {
            try {
                // Each key adds one name, one code and one row at the same index. For example,
                // {"Alpha":"AB"} adds "Alpha", "AB" and "AB - Alpha". The click listeners depend
                // on this alignment, since they read index position minus one.
                for (Iterator<String> names = found.keys(); names.hasNext(); ) {
                    String name = names.next();
                    String code = found.getString(name);
                    view.resultNames.add(name);
                    view.resultCodes.add(code);
                    view.adapter.add(code + " - " + name);
                }
            } catch (JSONException e) {
                // If getString fails partway through, the rows already added stay and the message
                // is set as well.
                message.setText("Nothing found.");
            }
        }
        SQView.markSkipReload(view, true);
    }
}
