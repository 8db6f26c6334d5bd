/*
 * Binds one SQView to its search field and reacts to the soft keyboard's action key. The field's
 * text is read when the action fires, so the search uses what is typed at that moment.
 */
package com.elnerel.runningtrainstatus;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/** Searches when the keyboard's search, done or go action is pressed. */
class SearchEditorListener implements TextView.OnEditorActionListener {

    private final SQView view;
    private final EditText searchText;

    SearchEditorListener(SQView view, EditText searchText) {
        this.view = view;
        this.searchText = searchText;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO) {
            SQView.search(view, searchText.getText().toString());
            // Returning true tells TextView the action was handled, so it skips its own default
            // for it. Any other action returns false and keeps that default.
            return true;
        }
        return false;
    }
}
