/*
 * Shows a screen for looking up stations or trains: a typed query is checked, sent as a background
 * request to a server script, and its results fill a list, while saved items kept as a JSON object
 * are listed when the screen resumes. Intent extras choose train or station mode, which sets the
 * server script, hint, title and preference key for saved items. The searching flag, set in search
 * and cleared by endSearch, allows one request at a time; skipReload stops onResume from replacing
 * shown results with saved items.
 */
package com.elnerel.runningtrainstatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import o.NetworkHelper;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SQView extends Activity {
	ArrayAdapter adapter;
	/**
	 * resultNames and resultCodes stay index-aligned with the adapter rows and are cleared and
	 * filled together.
	 */
	ArrayList resultNames;
	ArrayList resultCodes;
	ProgressBar progressBar;
	/**
	 * Maps each saved name to its code; written out in onPause and reread in onResume.
	 */
	JSONObject savedItems;
	SearchTask searchTask;
	HttpClient httpClient;
	
	boolean isTrainQuery, isLiveQuery, isQmsQuery;
	boolean skipReload, searching, umsEnabled;
	
	// validates the query and starts a background search for it
	static void search(SQView view, String query) {
		// A second search is refused while a SearchTask runs, and only endSearch clears the flag.
		if(view.searching) {
			Toast.makeText(view, "Search in progress...", Toast.LENGTH_SHORT).show();
			return;
		}
		
		((InputMethodManager) view.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindow().getCurrentFocus().getWindowToken(), 0);
		
		// Length is checked first: "ab" is too short, "Ab Cd" passes, and in train mode "12345"
		// passes while "12a" fails the pattern below.
		if(query.length() < 3) {
			Toast.makeText(view.getApplicationContext(), "At least 3 letters required!", Toast.LENGTH_LONG).show();
		}
		// only letters and spaces, or a 3-5 digit number for train queries
		else if(query.matches(".*[^A-Za-z\\s].*") && (!view.isTrainQuery || !query.matches("^\\d{3,5}$"))) {
			Toast.makeText(view.getApplicationContext(), "Invalid Input!", Toast.LENGTH_LONG).show();
		}
		else {
			// All three lists are emptied before the request starts, so no rows from an earlier
			// search remain.
			view.adapter.clear();
			view.resultNames.clear();
			view.resultCodes.clear();
			view.progressBar.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.squery_message)).setText("");
			view.searching = true;
			view.searchTask = new SearchTask(view);
			// The query is URL-encoded as parameter q; train mode calls mtptq.php and station mode
			// calls mtpsq.php, on the host from NetworkHelper.server().
			view.searchTask.execute(new String[]{"http://" + NetworkHelper.server() + "/"
					+ (view.isTrainQuery ? "mtptq.php" : "mtpsq.php") + "?q=" + Uri.encode(query)});
		}
	}
	
	static void endSearch(SQView view, boolean done) {
		view.searching = false;
	}
	
	static void markSkipReload(SQView view, boolean skip) {
		// Sets the flag to true whatever skip is, so later onResume calls keep the current
		// results.
		view.skipReload = true;
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.squery);
		
		// UMS comes from the named "ITS" preferences, a different store from the activity-private
		// one that holds saved items.
		SharedPreferences settings = getSharedPreferences("ITS", MODE_PRIVATE);
		umsEnabled = settings.getBoolean("UMS", false);
		
		skipReload = false;
		searching = false;
		Intent intent = getIntent();
		isTrainQuery = intent.getBooleanExtra("trainq", false);
		isLiveQuery = intent.getBooleanExtra("liveq", false);
		isQmsQuery = intent.getBooleanExtra("qmsq", false);
		
		EditText searchText = findViewById(R.id.squery_search_text);
		if(isTrainQuery)
			searchText.setHint(getString(R.string.squery_searchtrain));
			
		setTitle(isTrainQuery? "Train Query" : "Station Query");
		progressBar = findViewById(R.id.squery_progress);
		savedItems = new JSONObject();
		
		resultNames = new ArrayList<String>();
		resultCodes = new ArrayList<String>();
		
		ListView resultList = findViewById(R.id.squery_results);
		
		View footer = getLayoutInflater().inflate(R.layout.squery_footer, null);
		// The footer layout is added as a list header, so ListView positions run one ahead of
		// adapter and result-list indices.
		resultList.addHeaderView(footer);
		
		adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        resultList.setAdapter(adapter);
        
        searchText.setOnEditorActionListener(new SearchEditorListener(this, searchText));
        searchText.setOnKeyListener(new SearchKeyListener(this, searchText));
        resultList.setOnItemClickListener(new ResultClickListener(this));
        resultList.setOnItemLongClickListener(new SavedItemLongClickListener(this, settings));
        
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// In qms mode the calling activity receives RESULT_CANCELED when this screen is left
			// through the home button.
			if(isQmsQuery)
				setResult(RESULT_CANCELED);
			
	    	// app icon in action bar clicked; back to home
	    	finish();
	    	return true;
	    	
	    default:
	    	return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(isQmsQuery)
			setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The key must match the one onResume reads, so train and station saves stay separate.
		String savedKey = isTrainQuery? "TRN" : "STN";
		editor.putString(savedKey, savedItems.toString());
		// Commit the edits!
		editor.commit();
		super.onPause();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the action bar menu on API levels that have one.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			invalidateOptionsMenu();
			
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		String saved = "";
		if(isTrainQuery)
			saved = settings.getString("TRN", "{}");
		else
			saved = settings.getString("STN", "{}");
			
		try {
			// A parse failure skips the rest, leaving savedItems and the list unchanged.
			savedItems = new JSONObject(saved);
			if(!skipReload) {
				resultNames.clear();
				resultCodes.clear();
				adapter.clear();
				
				int count = savedItems.length();
				Iterator<String> it = savedItems.keys();
				if(count > 0) {
					TextView notification = findViewById(R.id.squery_message);
					notification.setText("Saved " + (isTrainQuery? "Trains" : "Staions") + ". Tap to Proceed. Press & hold to Delete");
					
					// store inside a sorted data stracture
					TreeMap<String,String> sorted_map = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
					while(it.hasNext()) {
						String key = it.next();
						sorted_map.put(savedItems.getString(key), key);
					}
						
					// if saved items exist, draw them and make progressbar invisible
					Set set = sorted_map.entrySet();
			        
					Iterator i = set.iterator();
					int item = 0;
					// Each entry holds the code as key and the name as value; saved
					// {"Alpha":"ALP"} becomes the row "ALP - Alpha".
					while(i.hasNext()) {
				        Map.Entry me = (Map.Entry)i.next();
				        String name = (String)me.getValue();
				        String code = (String)me.getKey();
				        resultNames.add(item,name);
				        resultCodes.add(item,code);
				        adapter.add(code + " - " + name);
				        item++;
			        }

					// The progress bar is hidden only when saved items exist; with none, the list
					// stays empty and the message is untouched.
					progressBar.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			}
		}
		catch(JSONException error) {
		}
	}
}
