/*
 * Starts a search from a hardware Enter key in the search field, reading the field's text when the
 * key goes down.
 */
package com.elnerel.runningtrainstatus;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/** Searches when Enter goes down in the search field. */
class SearchKeyListener implements View.OnKeyListener {

    private final SQView view;
    private final EditText searchText;

    SearchKeyListener(SQView view, EditText searchText) {
        this.view = view;
        this.searchText = searchText;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the down event searches. The matching up event falls through, so one press searches
        // once rather than twice.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            SQView.search(view, searchText.getText().toString());
            return true;
        }
        return false;
    }
}
