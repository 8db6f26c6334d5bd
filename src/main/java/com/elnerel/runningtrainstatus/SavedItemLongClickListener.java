package com.elnerel.runningtrainstatus;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * Deletes a row at a long press, from savedItems and from the rows; SQView.onPause stores the
 * shorter list. Position 0 is the list's header.
 */
class SavedItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private final SQView view;

    SavedItemLongClickListener(SQView view, SharedPreferences settings) {
        this.view = view;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
        if (position < 1) {
            return false;
        }
        view.savedItems.remove((String) view.resultNames.remove(position - 1));
        view.resultCodes.remove(position - 1);
        view.adapter.remove(view.adapter.getItem(position - 1));
        return true;
    }
}
