package com.elnerel.runningtrainstatus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;

/**
 * Picks a row: saves it (name -> code), returns it with "code" and "name" and closes the screen.
 * Position 0 is the list's header.
 */
class ResultClickListener implements AdapterView.OnItemClickListener {

    private final SQView view;

    ResultClickListener(SQView view) {
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        if (position < 1) {
            return;
        }
        String name = (String) view.resultNames.get(position - 1);
        String code = (String) view.resultCodes.get(position - 1);
        try {
            view.savedItems.put(name, code);
        } catch (JSONException e) {
            // a null name cannot be saved; the pick is still returned
        }
        view.setResult(Activity.RESULT_OK, new Intent().putExtra("code", code).putExtra("name", name));
        view.finish();
    }
}
