/*
 * Exercises SQView, the screen titled Station Query or Train Query, under Robolectric against an
 * ItsServer started before and stopped after each test. Saved stations live in the SQView
 * preferences under STN as a JSON object of name to code; saveStations writes them, and a screen
 * that is opened or reopened shows them as CODE - Name rows. Searches go through Launch.search or
 * the keyboard action, and their answers fill the result list or the message line, or a toast
 * refuses the input.
 */
package com.elnerel.runningtrainstatus;

import static com.elnerel.runningtrainstatus.Launch.app;
import static com.elnerel.runningtrainstatus.Launch.rows;
import static com.elnerel.runningtrainstatus.Launch.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import its.ItsServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SQViewTest {

    private ItsServer server;

    @Before
    public void setUp() throws Exception {
        server = Launch.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned controller is
     * already on screen with its rows.
     */
    private static ActivityController<SQView> open(Intent intent) {
        return Robolectric.buildActivity(SQView.class, intent).setup();
    }

    private static String message(SQView view) {
        return ((TextView) view.findViewById(R.id.squery_message)).getText().toString();
    }

    private static void saveStations(String json) {
        // commit writes synchronously, so a screen opened right after reads these stations; mode 0
        // is a private file.
        app().getSharedPreferences("SQView", 0).edit().putString("STN", json).commit();
    }

    @Test
    public void opensWithTitleAndSavedRows() {
        // Gaya Jn is saved first yet listed after ASN, so the rows do not follow the saved order.
        saveStations("{\"Gaya Jn\":\"GAYA\",\"Asansol Jn\":\"ASN\"}");
        SQView view = open(new Intent()).get();
        assertEquals("Station Query", view.getTitle().toString());
        assertEquals(Arrays.asList("ASN - Asansol Jn", "GAYA - Gaya Jn"), rows(view));
        // The trainq extra switches the title to Train Query.
        assertEquals("Train Query", open(new Intent().putExtra("trainq", true)).get().getTitle().toString());
    }

    @Test
    public void enterSearchesStationsAndResultsStayOnResume() {
        ActivityController<SQView> screen = open(new Intent());
        search(screen.get(), "pur");
        // ItsServer matches the text, ignoring case, against code or name, so pur finds these
        // three stations.
        assertEquals(Arrays.asList("DGR - Durgapur", "CNB - Kanpur Central", "HJP - Hajipur Jn"), rows(screen.get()));
        // The results survive a pause and resume without a new search.
        screen.pause().resume();
        assertEquals(Arrays.asList("DGR - Durgapur", "CNB - Kanpur Central", "HJP - Hajipur Jn"), rows(screen.get()));
    }

    @Test
    public void keyboardActionSearchesTrainsByNumber() {
        SQView view = open(new Intent().putExtra("trainq", true)).get();
        EditText searchText = view.findViewById(R.id.squery_search_text);
        searchText.setText("12301");
        // Starts the train search through the keyboard action rather than Launch.search.
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The rows are read only once view.searching has gone false.
        Launch.await(() -> !view.searching);
        assertEquals(Collections.singletonList("12301 - Howrah Rajdhani Express"), rows(view));
    }

    @Test
    public void emptyAnswerAndUnreachableServerLeaveAMessage() {
        SQView view = open(new Intent()).get();
        // ItsServer answers {} for text that matches no row, shown as Nothing found.
        search(view, "xyzzy");
        assertEquals("Nothing found.", message(view));
        // With the server down the next search cannot connect, and the list is left empty.
        server.stop();
        search(view, "asansol");
        assertEquals("Server not reachable. Try again.", message(view));
        assertTrue(rows(view).isEmpty());
    }

    @Test
    public void shortOrInvalidQuerySendsNoRequest() {
        SQView view = open(new Intent()).get();
        // Two letters are refused with a toast.
        search(view, "as");
        assertEquals("At least 3 letters required!", ShadowToast.getTextOfLatestToast());
        // 12301 is refused as invalid in station mode; a null searchTask shows that neither query
        // started a search.
        search(view, "12301");
        assertEquals("Invalid Input!", ShadowToast.getTextOfLatestToast());
        assertNull(view.searchTask);
    }

    @Test
    public void pickReturnsTheRowAndSavesIt() {
        ActivityController<SQView> screen = open(new Intent());
        SQView view = screen.get();
        search(view, "asansol");
        // Tapping row 0 keeps the screen open, while row 1, the Asansol Jn result, finishes it.
        Launch.pickRow(view, 0);
        assertFalse(view.isFinishing());
        Launch.pickRow(view, 1);
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        Intent result = shadowOf(view).getResultIntent();
        // The result carries the picked code and name as separate extras.
        assertEquals("ASN", result.getStringExtra("code"));
        assertEquals("Asansol Jn", result.getStringExtra("name"));
        // Once the screen is torn down, a fresh one lists the pick among the saved stations.
        screen.pause().stop().destroy();
        assertEquals(Collections.singletonList("ASN - Asansol Jn"), rows(open(new Intent()).get()));
    }

    @Test
    public void longPressDeletesASavedRow() {
        saveStations("{\"Gaya Jn\":\"GAYA\",\"Asansol Jn\":\"ASN\"}");
        ActivityController<SQView> screen = open(new Intent());
        ListView list = screen.get().findViewById(R.id.squery_results);
        // A long press at list position 1 removes ASN and keeps GAYA.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(Collections.singletonList("GAYA - Gaya Jn"), rows(screen.get()));
        screen.pause();
        // A screen opened after the pause shows that the deletion was kept.
        assertEquals(Collections.singletonList("GAYA - Gaya Jn"), rows(open(new Intent()).get()));
    }

    @Test
    public void leavingWithoutAPickCancels() {
        SQView view = open(new Intent().putExtra("qmsq", true)).get();
        view.setResult(Activity.RESULT_FIRST_USER);
        // Opened with the qmsq extra, a result set earlier, here RESULT_FIRST_USER, is replaced by
        // RESULT_CANCELED when back is pressed without a pick.
        view.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
    }
}
