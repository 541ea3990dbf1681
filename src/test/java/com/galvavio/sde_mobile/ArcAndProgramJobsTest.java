/*
 * Runs main, title and the screens they open against a separate SplicerProcess that answers as a
 * given splicer model. The tests check the lists, records, pictures, shared files and Back intents
 * the screens produce. The helpers follow the user's path: wait until main's keep-alive picture
 * has arrived, press a main button, rebuild the started title activity from its intent, and click
 * list rows into the next screen. Some tests suspend and resume the process with signals, to check
 * that main recovers from a device that stops answering and that a click waits for a picture in
 * progress.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.galvavio.sde_mobile.SplicerProcess.clearFileProviderCache;
import static com.galvavio.sde_mobile.SplicerProcess.started;
import static com.galvavio.sde_mobile.SplicerProcess.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Arc images, arc check history and the program lists, read from main's buttons against the splicer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArcAndProgramJobsTest {

    @Before
    @After
    public void freshFileProvider() throws Exception {
        // Runs before and after every test, so no test sees FileProvider mappings cached by
        // another.
        clearFileProviderCache();
    }

    /** main after its keep-alive's screen picture ("CL A") has come, so a click has the connection alone. */
    static void keepAliveDone(SplicerProcess s, main m, int connection) throws InterruptedException {
        // The process logs each command with its connection number. Waiting for this connection's
        // CL A shows that the keep-alive has reached the wire on it.
        assertTrue(s.waitFor("[tcp#" + connection + "] CL A", 10000));
        // main must also have finished receiving that picture and resumed its timer, so the
        // click's commands are not mixed with picture bytes.
        waitUntil(() -> !m.receivingImage && !m.timerPaused);
    }

    /** main's button pressed once its connection (the stand-in's n-th) is idle: title opened with main's intent and connected. */
    static ActivityController<title> title(SplicerProcess s, ActivityController<main> mc, int connection, int button) throws Exception {
        keepAliveDone(s, mc.get(), connection);
        mc.get().findViewById(button).performClick();
        // The click only records the title intent in the shadow. main is then paused and stopped
        // before title is set up, in Android's order.
        Intent i = started(mc.get(), title.class.getName());
        mc.pause().stop();
        ActivityController<title> tc = Robolectric.buildActivity(title.class, i).setup();
        // title opens its own connection, and the helper returns only once its connState is 5.
        waitUntil(() -> tc.get().connState == 5);
        return tc;
    }

    static ActivityController<title> title(SplicerProcess s, String model, int button) throws Exception {
        // The serial is 100 followed by the model's digits, so S185 gives 100185, which records
        // later show as Serial.
        return title(s, s.connectMain(model, "100" + model.substring(1)), 1, button);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are read from the adapter rather than the views, so items that are not laid out are
        // counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    static <T extends Activity> ActivityController<T> click(ActivityController<title> tc, int position, Class<T> screen) throws Exception {
        shadowOf((ListView) tc.get().findViewById(R.id.listView2)).performItemClick(position);
        Intent i = started(tc.get(), screen.getName());
        // title is destroyed once the next intent is taken, so only one screen stays live.
        tc.pause().stop().destroy();
        return Robolectric.buildActivity(screen, i).setup();
    }

    /** The side mark the stand-in draws on its pictures: cyan for X, magenta for Y. */
    static int mark(ImageView v) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        assertEquals(320, b.getWidth());
        // The pixel at (295, 25) is read with the alpha byte masked off, giving a 24-bit RGB
        // value. The width check keeps that point inside a picture of the expected size.
        return b.getPixel(295, 25) & 0xFFFFFF;
    }

    /** The share menu's chooser: the names of the files it offers, which exist in "SDE Mobile". */
    static List<String> share(Activity a) throws Exception {
        // Storage permissions are granted first because sharing writes its files to external
        // storage.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The chooser carries the actual SEND_MULTIPLE intent in EXTRA_INTENT.
        Intent send = started(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> names = new ArrayList<>();
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            names.add(u.getLastPathSegment());
            // Each offered URI's last segment must name a non-empty file in the shared folder.
            assertTrue(u + "", new File(Environment.getExternalStorageDirectory(), "SDE Mobile/" + u.getLastPathSegment()).length() > 0);
        }
        return names;
    }

    static long count(SplicerProcess s, String command) {
        synchronized (s.lines) {
            // The stream runs while holding the list's monitor. Matching "] " plus the command
            // counts only whole commands that follow the connection tag.
            return s.lines.stream().filter(l -> l.endsWith("] " + command)).count();
        }
    }

    static String history(history_arc h) {
        StringBuilder sb = new StringBuilder(h.getTitle() + "\n");
        // The title comes first, then one label=value line per item, which makes whole-record
        // comparisons possible.
        for (history_arc.HistoryItem item : h.mList) sb.append(item.label).append('=').append(item.value).append('\n');
        return sb.toString();
    }

    static void swipe(history_arc h, int fromX, int toX) {
        // A down at fromX and an up at toX 50 ms later on the same row. In these tests a move from
        // 300 to 100 goes to the next record, and 100 to 300 goes to the previous one.
        h.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        h.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void arcImagesListOpenBothSidesAndShareThem() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S185")) {   // S185 answers "CD C NUM n"
            ActivityController<title> tc = title(s, "S185", R.id.button5);
            assertEquals("Captured Images (3)", tc.get().getTitle().toString());
            List<String> rows = rows(tc.get().findViewById(R.id.listView2));
            assertEquals(3, rows.size());
            // The seven characters "[0002] " come before the date and time. That remainder is
            // reused for the image title and file names.
            assertTrue(rows.get(1), rows.get(1).matches("\\[0002] \\d{4}/\\d\\d/\\d\\d 16:14:22"));
            ActivityController<image> ic = click(tc, 1, image.class);
            image im = ic.get();
            assertEquals("No.0002 " + rows.get(1).substring(7), im.getTitle().toString());
            // X carries the cyan mark and Y the magenta one, so a swapped pair of pictures fails.
            assertEquals(0x00FFFF, mark(im.findViewById(R.id.imageView2)));
            assertEquals(0xFF00FF, mark(im.findViewById(R.id.imageView3)));
            // The share name is Capture, then the row's date and time with slashes, colons and
            // spaces removed, then the record number.
            String name = "Capture" + rows.get(1).substring(7).replaceAll("[/: ]", "") + "_0002";
            assertEquals(List.of(name + "_X.png", name + "_Y.png"), share(im));
            ic.pause().stop().destroy();
        }
    }

    @Test
    public void arcCheckS124ShowsEachArcSwipesOpensImagesSharesAndGoesBack() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S124")) {
            ActivityController<title> tc = title(s, "S124", R.id.button9);
            assertEquals("Arc Check History (3)", tc.get().getTitle().toString());
            assertEquals(3, rows(tc.get().findViewById(R.id.listView2)).size());
            ActivityController<history_arc> hc = click(tc, 1, history_arc.class);
            history_arc h = hc.get();
            // history_arc loads its record off the UI thread, so mStatus is awaited before mList
            // is read.
            waitUntil(() -> h.mStatus == 5);
            String two = history(h);
            for (String row : new String[]{"Arc Check History (2/3)", "Arc Count=1702", "Program Name=MM-MM", "Arc Power(After)=118",
                    "Serial=100124", "1.Retreat[um]=6.0", "1.Error Info.=No Error", "3.Arc Center=0.5", "3.Error Info.=ARC_UNSTABLE"}) {
                assertTrue(row, two.contains(row + "\n"));
            }
            assertTrue(two.endsWith("3.Error Info.=ARC_UNSTABLE\n"));   // three arcs, no more rows
            swipe(h, 300, 100);
            assertTrue(h.mProgressDialog.isShowing());   // the record is fetched off the UI thread
            waitUntil(() -> !h.mProgressDialog.isShowing());
            assertTrue(history(h).startsWith("Arc Check History (3/3)\nArc Count=1703\n"));
            assertTrue(history(h).endsWith("2.Error Info.=No Error\n"));   // two arcs
            h.findViewById(R.id.button_2).performClick();   // pictures the splicer no longer holds: a 32-byte error
            started(h, image.class.getName());
            assertTrue(s.waitFor("CD A 0053 Y", 1000));   // X's error seen as one, so Y is asked too
            // Swiping back to record 2 must rebuild exactly the text first read.
            swipe(h, 100, 300);
            waitUntil(() -> !h.mProgressDialog.isShowing());
            assertEquals(two, history(h));   // its three arcs again

            h.findViewById(R.id.button_2).performClick();   // the "after" pictures
            ActivityController<image> ic = Robolectric.buildActivity(image.class, started(h, image.class.getName())).setup();
            assertEquals("After Images", ic.get().getTitle().toString());
            assertEquals(0x00FFFF, mark(ic.get().findViewById(R.id.imageView2)));
            assertEquals(0xFF00FF, mark(ic.get().findViewById(R.id.imageView3)));
            assertTrue(s.waitFor("CD A 0052 Y", 1000));
            ic.pause().stop().destroy();

            // The name is built from the history's third line, the Date row, with the label and
            // separators removed and cut to 12 characters, followed by the record number.
            String name = "ArcCheckHistory" + two.split("\n")[2].replaceAll("Date=|[/: ]", "").substring(0, 12) + "_0002";
            File csvDir = new File(Environment.getExternalStorageDirectory(), "SDE Mobile/" + name + ".csv/x");
            assertTrue(csvDir.mkdirs());   // a folder where the CSV goes: it can't be written, the pictures are shared all the same
            assertTrue(share(h).contains(name + "_Y2.png"));
            // Removing the blocking folder lets the next share write the CSV. The full list then
            // comes in order: the CSV, then X and Y for the before and after pictures.
            assertTrue(csvDir.delete() && csvDir.getParentFile().delete());
            assertEquals(List.of(name + ".csv", name + "_X1.png", name + "_Y1.png", name + "_X2.png", name + "_Y2.png"), share(h));
            String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SDE Mobile/" + name + ".csv").toPath()));
            assertTrue(csv, csv.startsWith("No.,0002\nBefore Images,0002\nAfter Images,0052\n") && csv.endsWith("3.Error Info.,ARC_UNSTABLE\n"));

            h.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Intent back = started(h, title.class.getName());
            // Back opens title with ret_no 5 and the record count taken from a fresh AD NUM.
            assertEquals(5, back.getIntExtra("ret_no", 0));
            assertEquals(3, back.getIntExtra("max_no", 0));
            assertEquals(2, count(s, "AD NUM"));   // main's button, then Back
            assertTrue(h.isFinishing());
            hc.pause().stop().destroy();
        }
    }

    @Test
    public void arcCheckS179ShowsItsOneArc() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S179")) {
            ActivityController<title> tc = title(s, "S179", R.id.button9);
            // Three records yield three rows from the six lines.
            assertEquals(3, rows(tc.get().findViewById(R.id.listView2)).size());   // two lines a record
            ActivityController<history_arc> hc = click(tc, 0, history_arc.class);
            history_arc h = hc.get();
            waitUntil(() -> h.mStatus == 5);
            // The whole text is matched, so an extra or missing row fails. Only the date itself is
            // left open.
            assertTrue(history(h).matches("Arc Check History \\(1/3\\)\nArc Count=1701\nDate=\\S+ 17:07:11\nTemp\\[deg.C]=23\n"
                    + "Pressure=1009\nProgram Name=SM-SM\nArc Power\\(Before\\)=116\nArc Comp.=0\nArc Power\\(After\\)=117\n"
                    + "Retreat\\[um]=6.0\nArc Center=-0.5\nModel=S179\nSerial=100179\n"));
            swipe(h, 300, 100);
            // The second record is recognized by its values, not by the progress dialog.
            waitUntil(() -> history(h).contains("\nRetreat[um]=7.0\nArc Center=0.0\n"));
            hc.pause().stop().destroy();
        }
    }

    @Test
    public void fusionAndHeaterProgramNamesFromMainsButtons() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S179")) {
            ActivityController<main> mc = s.connectMain("S179", "100179");
            ActivityController<title> tc = title(s, mc, 1, R.id.button3);
            List<String> rows = rows(tc.get().findViewById(R.id.listView2));
            assertEquals("Fusion Table (300)", tc.get().getTitle().toString());
            // The first six fusion rows are checked by name, including an empty one. The list
            // holds 20 rows while the title shows 300.
            assertEquals(List.of("[0001] SM-SM", "[0002] MM-MM", "[0003] DS-DS", "[0004] NZ-NZ", "[0005] SM-SM FAST", "[0006] "), rows.subList(0, 6));
            assertEquals(20, rows.size());
            tc.pause().stop().destroy();

            mc.restart().resume();   // back in main, which connects again
            waitUntil(() -> mc.get().connectionState == 5);
            // The third connection is awaited, because title's connection took the second.
            tc = title(s, mc, 3, R.id.button4);
            mc.destroy();
            rows = rows(tc.get().findViewById(R.id.listView2));
            assertEquals("Heater Table (100)", tc.get().getTitle().toString());
            assertEquals(List.of("[0001] 60mm", "[0002] 40mm", "[0003] MICRO", "[0004] "), rows.subList(0, 4));
            assertEquals(20, rows.size());
            tc.pause().stop().destroy();
        }
    }

    @Test
    public void deviceThatStopsAnsweringIsReconnectedAndMainStaysUsable() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S124")) {   // S124 answers "CD NUM n"
            ActivityController<main> mc = s.connectMain("S124", "100124");
            main m = mc.get();
            keepAliveDone(s, m, 1);
            // STOP freezes the process with its sockets open, so main's commands go unanswered
            // rather than refused.
            signal(s, "STOP");
            try {
                long t = System.currentTimeMillis();
                m.findViewById(R.id.button5).performClick();
                // The click must block for at least 2.5 seconds waiting for a reply before it
                // gives up.
                assertTrue(System.currentTimeMillis() - t >= 2500);
                // No intent for title may have been started during the stall.
                for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; ) assertFalse(String.valueOf(i.getComponent()).endsWith(".title}"));
            } finally {
                // CONT is sent in finally, so a failed assert doesn't leave the process stopped
                // when close runs.
                signal(s, "CONT");
            }
            // main reconnects on its own. The click succeeds only after the second connection's
            // keep-alive is done.
            waitUntil(() -> m.connectionState == 5);
            keepAliveDone(s, m, 2);
            m.findViewById(R.id.button5).performClick();
            Intent i = started(m, title.class.getName());
            assertEquals(2, i.getIntExtra("ret_no", 0));
            assertEquals(3, i.getIntExtra("max_no", 0));
            mc.pause().stop().destroy();
        }
    }

    @Test
    public void clickWhileKeepAliveScreenIsComingWaitsForIt() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S124")) {
            ActivityController<main> mc = s.connectMain("S124", "100124");
            main m = mc.get();
            keepAliveDone(s, m, 1);
            Bitmap before = m.previewBitmap;
            signal(s, "STOP");
            try {
                waitUntil(() -> m.receivingImage && m.timerPaused);   // the next "CL A" is sent, its screen not yet come
                // The click blocks the test thread, so another thread must resume the process
                // after 300 ms.
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                        signal(s, "CONT");
                    } catch (Exception ignored) {
                    }
                }).start();
                m.findViewById(R.id.button9).performClick();
                assertTrue(m.previewBitmap != before);   // the keep-alive's screen came before the click's commands
            } finally {
                signal(s, "CONT");
            }
            assertEquals(3, started(m, title.class.getName()).getIntExtra("max_no", 0));
            mc.pause().stop().destroy();
        }
    }

    @Test
    public void repliesWhoseLineEndComesInASecondReadAreReadWhole() throws Exception {
        // The process is started with -Dsplit=true ahead of the model argument. The saved file
        // must still hold every record line whole.
        try (SplicerProcess s = new SplicerProcess("-Dsplit=true", "S124")) {
            ActivityController<main> mc = s.connectMain("S124", "100124");
            keepAliveDone(s, mc.get(), 1);
            mc.get().findViewById(R.id.button9).performClick();
            assertEquals(3, started(mc.get(), title.class.getName()).getIntExtra("max_no", 0));
            // set_tbl.txt is split on CRLF, the separator between its lines.
            String[] lines = new String(Files.readAllBytes(new File(mc.get().dataDir, "set_tbl.txt").toPath())).split("\r\n");
            assertEquals(14, lines.length);   // records of five, five and four lines, each whole
            // Index 8 is the last fiber line of the second record, 9 is that record's program
            // name, and 10 is the third record's header.
            assertEquals("3 8.0 0.5 ARC_UNSTABLE", lines[8]);
            assertEquals("MM-MM", lines[9]);
            assertTrue(lines[10].startsWith("AD 0003 "));
            mc.pause().stop().destroy();
        }
    }

    /** Stops or resumes the stand-in's process: a device that stops answering (its connections stay open). */
    static void signal(SplicerProcess s, String sig) throws Exception {
        // kill runs through sh on the process's pid. waitFor returns only after the signal has
        // been sent.
        new ProcessBuilder("sh", "-c", "kill -" + sig + " " + s.process.pid()).start().waitFor();
    }
}
