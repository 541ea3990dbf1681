/*
 * Drives the app through Robolectric from main to title to one detail screen while a
 * SplicerProcess runs for the chosen model, then checks what history_splice, table_fusion and
 * table_heater show. open connects main, waits until main is idle, presses a button, builds title
 * from the intent main started, clicks a row and builds whatever activity title starts. rows
 * flattens a list's adapter into "Name=Data" lines so a test can compare plain strings. choose
 * taps the first parameter row and picks one name in the dialog that opens. waitUntil is the
 * shared poll every step relies on: every 20 ms, for up to 10 s.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Each detail screen opened through title's list against the splicer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TitleDetailScreensTest {

    /**
     * main connected to model, button pressed, title opened with main's intent and its row at
     * position clicked: the screen title starts, set up from title's intent.
     */
    static <T extends Activity> T open(String model, int button, int position, Class<T> screen) throws Exception {
        // The finally below runs before try-with-resources closes the splicer, so both activities
        // are torn down while the splicer is still up.
        try (SplicerProcess splicer = new SplicerProcess(model)) {
            // The serial is "100" plus the model without its first character: "S185" gives
            // "100185", the Serial row the splice test expects.
            ActivityController<main> mainController = splicer.connectMain(model, "100" + model.substring(1));
            // Stays null if a step fails before title is built, so the finally only tears title
            // down when it exists.
            ActivityController<title> titleController = null;
            try {
                main m = mainController.get();
                // main's keep-alive ("CL A" 200 ms after connecting) shares the connection: let it end.
                waitUntil(() -> m.imageLength > 0 && !m.receivingImage && !m.timerPaused);
                m.findViewById(button).performClick();
                // The first intent taken is the one handed to title; the loop after it empties
                // what is left, so nothing older is read later.
                Intent titleIntent = shadowOf(m).getNextStartedActivity();
                while (shadowOf(m).getNextStartedActivity() != null) ;   // main's earlier start of the search
                // setup() takes title through create, start and resume with main's intent, as a
                // real launch would.
                titleController = Robolectric.buildActivity(title.class, titleIntent).setup();
                title t = titleController.get();
                waitUntil(() -> t.connState == 5);
                ((ListView) t.findViewById(R.id.listView2)).performItemClick(null, position, position);
                // Waits until title has queued a start, then idles the main looper so work title
                // posted there runs before the intent is taken.
                waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(t).getNextStartedActivity();
                // Fails with both class names if the row opened some other screen.
                assertEquals(screen.getName(), next.getComponent().getClassName());
                // The detail activity is returned set up and is never destroyed here.
                return Robolectric.buildActivity(screen, next).setup().get();
            } finally {
                mainController.pause().stop().destroy();
                if (titleController != null) titleController.pause().stop().destroy();
            }
        }
    }

    /**
     * Polls every 20 ms for up to 10 s; the condition is checked once more after the deadline, so
     * one that turns true at the last moment still passes.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The rows a list shows, "Name=Data" each. */
    static String rows(ListView list) {
        // Every row ends in '\n', so splitting the result on "\n" counts the rows; a row without a
        // Name or Data key shows "null" there.
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast holds only while the adapter's items are maps keyed "Name" and "Data".
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            sb.append(row.get("Name")).append('=').append(row.get("Data")).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void spliceRecordShowsItsModelsFields() throws Exception {
        history_splice s = open("S185", R.id.button1, 3, history_splice.class);
        assertEquals("Splice History (4/5)", s.getTitle().toString());
        String rows = rows(s.findViewById(R.id.listView12));
        // 30 rows, the same count as the columns of a record line in WifiRelayTest's data.csv.
        assertEquals(30, rows.split("\n").length);
        for (String row : new String[]{"No.=00004", "Before Images=0004", "After Images=0054", "Program Name=NZ-NZ",
                "Left Fiber Type=PANDA", "Firmware Version=2.03", "Estimated Loss[dB]=0.34", "Align Type=CLAD",
                "Splice Result=LOSS_LIMIT", "Model=S185", "Serial=100185"}) {
            // The "\n" is added so that a row such as "No.=00004" cannot match inside a longer
            // row.
            assertTrue(row, rows.contains(row + "\n"));
        }
    }

    @Test
    public void fusionProgramShowsScaledValuesAndChosenRange() throws Exception {
        // Row 1 of the fusion list is its second program, which the title shows as "002 MM-MM".
        table_fusion s = open("S179", R.id.button3, 1, table_fusion.class);
        assertEquals("002 MM-MM", s.getTitle().toString());
        assertEquals("Left Fiber: MMF50\nRight Fiber: MMF50", ((TextView) s.findViewById(R.id.textView13)).getText().toString());
        ListView list = s.findViewById(R.id.listView13);
        assertEquals("CLEAN_ARC=270 ms\nPREFUSE_TIME=520 ms\nARC_POWER=102 %\nARC_TIME=2520 ms\nGAP=27 um\nOVERLAP=17 um\n", rows(list));
        // Index 2 is the third name, ARC_POWER; after the pick the list keeps only that parameter,
        // with its range added.
        choose(list, s.dialog, 2);
        assertEquals("ARC_POWER=102 % (0 - 200)\n", rows(list));
    }

    @Test
    public void heaterProgramShowsScaledValuesAndChosenRange() throws Exception {
        table_heater s = open("S124", R.id.button4, 0, table_heater.class);
        assertEquals("001 60mm", s.getTitle().toString());
        assertEquals("60MM_SLEEVE", ((TextView) s.findViewById(R.id.textView14)).getText().toString());
        ListView list = s.findViewById(R.id.listView14);
        assertEquals("HEAT_TEMP=185 degC\nHEAT_TIME=165 s\nCOOL_TIME=160 s\n", rows(list));
        // Index 1 picks HEAT_TIME, the second of the three heater rows.
        choose(list, s.dialog, 1);
        assertEquals("HEAT_TIME=165 s (10 - 300)\n", rows(list));
    }

    /** Taps the parameter list, then the name at index in the dialog it opens. */
    static void choose(ListView list, android.app.AlertDialog dialog, int index) {
        // Row 0 is always clicked; which parameter is shown is decided by the dialog pick, not by
        // the row.
        list.performItemClick(null, 0, 0);
        // Idling lets the click's posted work show the dialog before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, dialog.isShowing());
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, dialog.isShowing());
    }
}
