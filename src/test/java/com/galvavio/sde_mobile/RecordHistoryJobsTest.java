/*
 * Drives the history and export screens end to end against a splicer program run by SplicerProcess
 * on 127.0.0.1. press connects main, lets its first keep-alive finish, clicks a history button,
 * and returns the intent main starts for title. title is opened with that intent, waits for its
 * connection, and first lists the records in set_tbl.txt; tests trim or delete that file so that a
 * drag on the list must fetch the rest from the splicer. Record screens (history_splice,
 * history_error, image) are opened from the intents title and history_error start, and export and
 * chooser follow the share menu to the files offered through the FileProvider. Each test closes
 * its SplicerProcess with try-with-resources, which ends the process and clears
 * main.deviceAddress.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galvavio.sde_mobile.SplicerProcess.clearFileProviderCache;
import static com.galvavio.sde_mobile.SplicerProcess.started;
import static com.galvavio.sde_mobile.SplicerProcess.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Splice and error histories and the export by date, read from main's buttons against the splicer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordHistoryJobsTest {

    /**
     * Runs before every test, so shares in each test resolve against that test's own external
     * storage directory, and neither storage permission has to be requested during a test.
     */
    @Before
    public void setUp() throws Exception {
        clearFileProviderCache();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** main connected to model, button pressed once its keep-alive ("CL A", on the same connection) is over: title's intent. */
    static Intent press(SplicerProcess s, String model, int button) throws Exception {
        main.deviceAddress = "";   // else a second main would connect at once too, its keep-alive racing the click
        // The serial is "100" plus the model without its first letter: "S179" gives "100179",
        // which later shows as Serial in the rows and exports.
        ActivityController<main> mc = s.connectMain(model, "100" + model.substring(1));
        main m = mc.get();
        // main must have received a whole image, be receiving no other, and have its timer running
        // before the click, so the button's command does not go out while main is still busy with
        // the splicer.
        waitUntil(() -> m.imageLength > 0 && !m.receivingImage && !m.timerPaused);
        m.findViewById(button).performClick();
        // started discards any other activities main started before title and returns the first
        // intent naming title.
        Intent i = started(m, title.class.getName());
        // main is torn down before title opens, so from here only title talks to the splicer; the
        // returned intent still carries the extras, such as max_no, that the tests check.
        mc.pause().stop().destroy();
        return i;
    }

    static <T extends Activity> T open(Class<T> screen, Intent i) {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and its onCreate work has begun when it returns.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static title connected(Intent i) throws InterruptedException {
        title t = open(title.class, i);
        // Idles the main looper until title's connState is 5, the same value connectMain waits for
        // on main; waitUntil gives up with an AssertionError after 10 s.
        waitUntil(() -> t.connState == 5);
        return t;
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is the String.valueOf of its adapter item, so rows compare by their text; an
        // empty list gives an empty result.
        for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        return rows;
    }

    static Path file(String name) {
        // set_tbl.txt, which main writes and title reads, is in the app's internal files
        // directory.
        return RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name);
    }

    /**
     * Records in set_tbl.txt carry dd/MM/yyyy dates, while title's rows, record screens and
     * exports show the same day as yyyy/MM/dd.
     */
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy"), YMD = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /** The date of a record line ("LD 00001 16/12/2026 ..."). */
    static LocalDate day(String record) {
        // Takes the third space-separated field; a line with fewer fields throws
        // ArrayIndexOutOfBoundsException and a date not in dd/MM/yyyy throws
        // DateTimeParseException.
        return LocalDate.parse(record.split(" ")[2], DMY);
    }

    /** The stand-in's newest day: that of the first record main listed. */
    static LocalDate newest() throws Exception {
        return day(Files.readAllLines(file("set_tbl.txt")).get(0));
    }

    static void touch(View v, int action, int x, int y) {
        // Down time, event time and meta state are all 0; the event goes straight to the view's
        // dispatchTouchEvent, so the view's own touch handling sees these coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A drag on title's list, which shows all its rows: past its end. */
    static void drag(ListView list) {
        // The finger moves 50 px right and 40 px up (y 100 to 60); since title's list shows all
        // its rows, that upward drag goes past its end, which the tests expect to load the
        // remaining records.
        touch(list, MotionEvent.ACTION_DOWN, 100, 100);
        touch(list, MotionEvent.ACTION_MOVE, 150, 60);
        touch(list, MotionEvent.ACTION_UP, 150, 60);
    }

    /** Shares through the menu; the files the chooser offers, which exist in "SDE Mobile". */
    static List<File> chooser(Activity a) throws Exception {
        // The wrapped EXTRA_INTENT is the send the chooser would pass on; sharing several files
        // uses ACTION_SEND_MULTIPLE even when only one is offered.
        Intent send = started(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<File> files = new ArrayList<>();
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            // Every Uri must come from the app's FileProvider authority, and its last path segment
            // names a file in "SDE Mobile" on external storage that must already exist.
            assertEquals("com.galvavio.sde_mobile.provider", u.getAuthority());
            File f = new File(Environment.getExternalStorageDirectory(), "SDE Mobile/" + u.getLastPathSegment());
            assertTrue(u + "", f.exists());
            files.add(f);
        }
        return files;
    }

    /** title's export for the day: the CSV the chooser offers. */
    static String export(title t, LocalDate day) throws Exception {
        shadowOf(t).clickMenuItem(R.id.action_share);
        // The share item opens a confirmation dialog; its positive button leads, once the looper
        // has run, to a DatePickerDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1: March, month 3, is set as
        // 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<File> files = chooser(t);
        // Exactly one file, the CSV, must be offered; its bytes are read back with the platform's
        // default charset.
        assertEquals(1, files.size());
        return new String(Files.readAllBytes(files.get(0).toPath()));
    }

    @Test
    public void spliceHistoryListsLoadsMoreOnDragAndOpensARecord() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S179")) {
            Intent i = press(s, "S179", R.id.button1);
            // The splicer holds five splice records, so main hands max_no 5 to title, which shows
            // it in its title as "(5)".
            assertEquals(5, i.getIntExtra("max_no", 0));
            List<String> tbl = Files.readAllLines(file("set_tbl.txt"));
            assertEquals(20, tbl.size());   // LD 00001 to 00005, four lines each
            String today = day(tbl.get(0)).format(YMD), before = day(tbl.get(16)).format(YMD);
            // The stand-in holds 5 records, fewer than the 20 main lists: keep 2, as if more had come since.
            Files.write(file("set_tbl.txt"), tbl.subList(0, 8));
            // title first lists only the two records left in the trimmed file, while its title
            // still counts all five.
            title t = connected(i);
            assertEquals("Splice History (5)", t.getTitle().toString());
            ListView list = t.findViewById(R.id.listView2);
            assertEquals(List.of("[00001] " + today + " 17:07:11 0.01", "[00002] " + today + " 16:14:22 0.02"), rows(list));
            drag(list);
            // After the drag, records 3 to 5 come from the splicer and follow the two listed ones
            // in number order.
            assertEquals(List.of("[00001] " + today + " 17:07:11 0.01", "[00002] " + today + " 16:14:22 0.02",
                    "[00003] " + before + " 15:21:33 0.03", "[00004] " + before + " 14:28:44 0.34",
                    "[00005] " + before + " 13:35:55 0.05"), rows(list));
            // Position 3 of the zero-based list is record 00004, so the record screen's title
            // reads 4 of 5.
            list.performItemClick(null, 3, 3);
            history_splice h = open(history_splice.class, started(t, history_splice.class.getName()));
            assertEquals("Splice History (4/5)", h.getTitle().toString());
            StringBuilder shown = new StringBuilder();
            // Each row is a map with Name and Data; joining them as name=data, into one string
            // compares the whole screen in order.
            for (Map<String, String> row : h.rows) shown.append(row.get("Name")).append('=').append(row.get("Data")).append(',');
            assertEquals("No.=00004,Images=0004,Arc Count=1512,Date=" + before + " 14:28:44,Temperature[deg.C]=26,Pressure[hPa]=1012,"
                    + "Program Name=NZ-NZ,Left Fiber=NZDSF,Right Fiber=NZDSF,Arc Power=122,Arc Comp.=2,Estimated Loss[dB]=0.34,"
                    + "Gap[um]=14.0,Left Angle[deg]=0.4,Right Angle[deg]=0.8,Relative Angle[deg]=1.2,Splice Result=LOSS_LIMIT,"
                    + "Model=S179,Serial=100179,", shown.toString());
        }
    }

    static String shown(history_error h) {
        // Title, then name=value, pairs in the items' order, so one string compares the whole
        // error screen.
        StringBuilder sb = new StringBuilder(h.getTitle() + ":");
        for (history_error.DataItem item : h.items) sb.append(item.name).append('=').append(item.value).append(',');
        return sb.toString();
    }

    /**
     * A horizontal swipe at y 300: from 400 to 100 moves to the next record, from 100 to 400 back
     * to the previous one, as the test asserts.
     */
    static void swipe(history_error h, int fromX, int toX) {
        View list = h.findViewById(R.id.listView11);
        touch(list, MotionEvent.ACTION_DOWN, fromX, 300);
        touch(list, MotionEvent.ACTION_UP, toX, 300);
    }

    @Test
    public void errorHistoryPagesOverEmptySlotsShowsImagesSharesAndGoesBack() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S185")) {
            Intent i = press(s, "S185", R.id.button2);
            Files.write(file("set_tbl.txt"), Files.readAllLines(file("set_tbl.txt")).subList(0, 13));   // records 1, 2 and slot 3
            title t = connected(i);
            ListView list = t.findViewById(R.id.listView2);
            String today = newest().format(YMD);
            list.performItemClick(null, 2, 2);   // the empty slot: nothing opens
            // Waits for title to finish handling the click before the drag, so the two do not
            // overlap.
            waitUntil(() -> !t.busy);
            drag(list);   // still loads the rest
            // Four rows, the splicer's four error slots; the empty slot 3 shows only its number.
            assertEquals(4, list.getCount());
            assertEquals("[0003] ", rows(list).get(2));   // an empty slot
            list.performItemClick(null, 1, 1);
            // Built through a controller rather than open(), so the test can pause, stop and
            // destroy history_error at the end.
            ActivityController<history_error> hc = Robolectric.buildActivity(history_error.class, started(t, history_error.class.getName())).setup();
            history_error h = hc.get();
            String second = "Failure Data (2/4):Arc Count=1602,Date=" + today + " 16:14:22,Temp[deg.C]=24,Pressure[hPa]=1010,Program Name=MM-MM,"
                    + "Left Fiber=MMF50,Right Fiber=MMF50,Left Fiber Type=SM,Right Fiber Type=SM,Firmware Ver.=2.03,"
                    + "Error Code=E034,Error Info.=GAP_ERROR,Model=S185,Serial=100185,";
            assertEquals(second, shown(h));
            assertEquals(View.INVISIBLE, h.findViewById(R.id.button_2).getVisibility());   // no After images
            // Swiping is tried only once history_error's status has reached 5.
            waitUntil(() -> h.status == 5);
            swipe(h, 400, 100);   // to the next record, over the empty slot 3
            assertTrue(h.progressDialog.isShowing());   // the records are fetched off the UI thread
            waitUntil(() -> !h.progressDialog.isShowing());
            // The swipe from record 2 skips the empty slot 3 and lands on 4 of 4.
            assertTrue(shown(h), shown(h).startsWith("Failure Data (4/4):Arc Count=1604,"));
            assertTrue(shown(h).contains("Error Code=E052,Error Info.=ANGLE_ERROR,"));
            h.findViewById(R.id.button_2).performClick();   // After, which the splicer no longer holds: a 32-byte error
            started(h, image.class.getName());
            assertTrue(s.waitFor("CD E 0054 Y", 1000));   // X's error seen as one, so Y is asked too
            swipe(h, 100, 400);
            waitUntil(() -> !h.progressDialog.isShowing());
            // Swiping back from record 4 also skips slot 3 and shows record 2 again, unchanged.
            assertEquals(second, shown(h));

            h.findViewById(R.id.button_1).performClick();   // Before
            image im = open(image.class, started(h, image.class.getName()));
            // Waits up to 2 s for the splicer to print that request line before the images are
            // checked.
            assertTrue(s.waitFor("] CD E 0002 Y", 2000));
            assertEquals("Before Images", im.getTitle().toString());
            for (int id : new int[]{R.id.imageView2, R.id.imageView3}) {
                // Both image views must hold decoded bitmaps 240 pixels high.
                assertEquals(240, ((BitmapDrawable) ((ImageView) im.findViewById(id)).getDrawable()).getBitmap().getHeight());
            }

            // The export name joins FailureData, the date without slashes, the record time 16:14
            // as 1614 and the record number 0002.
            String name = "FailureData" + today.replace("/", "") + "1614_0002";
            File csv = new File(Environment.getExternalStorageDirectory(), "SDE Mobile/" + name + ".csv");
            assertTrue(csv.mkdirs());   // a folder where the CSV goes: it can't be written, the pictures are shared all the same
            shadowOf(h).clickMenuItem(R.id.action_share);
            assertEquals(3, chooser(h).size());
            // With the directory gone, the second share can write the CSV, which then comes first,
            // before the X1 and Y1 pictures.
            assertTrue(csv.delete());
            shadowOf(h).clickMenuItem(R.id.action_share);
            List<File> files = chooser(h);
            assertEquals(List.of(name + ".csv", name + "_X1.png", name + "_Y1.png"), files.stream().map(File::getName).toList());
            // The CSV has one Name,Value line per field and adds the Before and After image
            // numbers that the screen does not list; Temp and Firmware Ver. appear in full.
            assertEquals("No.,0002\nBefore Images,0002\nAfter Images,0000\nArc Count,1602\nDate," + today + " 16:14:22\n"
                    + "Temperature[deg.C],24\nPressure[hPa],1010\nProgram Name,MM-MM\nLeft Fiber,MMF50\nRight Fiber,MMF50\n"
                    + "Left Fiber Type,SM\nRight Fiber Type,SM\nFirmware Version,2.03\nError Code,E034\nError Info.,GAP_ERROR\n"
                    + "Model,S185\nSerial,100185\n", new String(Files.readAllBytes(files.get(0).toPath())));

            // The back key is sent to onKeyDown directly, which the lines below show starts title
            // again and finishes history_error.
            h.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Intent back = started(h, title.class.getName());
            // Waits up to 2 s for the splicer to print that command line before the returned
            // extras are checked.
            assertTrue(s.waitFor("[tcp#3] ER NUM", 2000));
            // ret_no equals 1, the list position clicked to open record 2, and max_no stays 4, the
            // slot count.
            assertEquals(1, back.getIntExtra("ret_no", -1));
            assertEquals(4, back.getIntExtra("max_no", 0));
            assertTrue(h.isFinishing());
            hc.pause().stop().destroy();
        }
    }

    @Test
    public void spliceListMainLeftWithoutRowsOpensLoadsOnDragAndClosesItsConnectionWhenRecreated() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S179")) {
            Intent i = press(s, "S179", R.id.button1);
            // Without set_tbl.txt title opens with an empty list, as the next lines check.
            Files.delete(file("set_tbl.txt"));
            ActivityController<title> tc = Robolectric.buildActivity(title.class, i).setup();
            assertEquals(0, ((ListView) tc.get().findViewById(R.id.listView2)).getCount());
            waitUntil(() -> tc.get().connState == 5);
            // title.socket is static, so the first activity's socket is kept here to check that
            // recreating the activity closes it.
            Socket first = title.socket;
            tc.recreate();   // as on a rotation
            waitUntil(() -> tc.get().connState == 5);
            assertTrue(first.isClosed());
            tc.pause().stop().destroy();
            Files.write(file("set_tbl.txt"), new byte[0]);   // main's reads all failed
            title t = connected(i);
            ListView list = t.findViewById(R.id.listView2);
            // An empty table leaves every record to the drag, which loads all five from the
            // splicer.
            drag(list);
            assertEquals(5, list.getCount());
            // This title was not built through a kept controller, so its connection is closed
            // directly.
            t.closeConnection();
        }
    }

    @Test
    public void exportWritesTheChosenDaysRecordsOnlyInS179Columns() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S179")) {
            title t = connected(press(s, "S179", R.id.button1));
            // Records 3 to 5 lie one day before the newest, so exporting that day gives those
            // three, listed from 00005 down to 00003.
            LocalDate day = newest().minusDays(1);
            String d = day.format(YMD), header = String.join(",", t.spliceHeaders) + "\n";
            assertEquals(header
                    + "00005,0000,1515," + d + " 13:35:55,27,1013,SM-SM FAST,SMF,SMF,123,3,0.05,15.0,0.5,1.0,1.5,No Error,S179,100179\n"
                    + "00004,0004,1512," + d + " 14:28:44,26,1012,NZ-NZ,NZDSF,NZDSF,122,2,0.34,14.0,0.4,0.8,1.2,LOSS_LIMIT,S179,100179\n"
                    + "00003,0003,1509," + d + " 15:21:33,25,1011,DS-DS,DSF,DSF,121,1,0.03,13.0,0.3,0.6,0.9,No Error,S179,100179\n",
                    export(t, day));
            assertEquals(header, export(t, day.minusDays(1)));   // a day without records
            // The splice connection is closed before the error button is pressed, so a new main
            // and title connect to the same splicer process.
            t.closeConnection();
            t = connected(press(s, "S179", R.id.button2));
            d = newest().format(YMD);
            // Error records 1 and 2 share the newest day; the export lists 0002 before 0001 under
            // errorHeaders.
            assertEquals(String.join(",", t.errorHeaders) + "\n"
                    + "0002,0002,0000,1602," + d + " 16:14:22,24,1010,MM-MM,MMF50,MMF50,E034,GAP_ERROR,1.20,S179,100179\n"
                    + "0001,0001,0051,1601," + d + " 17:07:11,23,1009,SM-SM,SMF,SMF,E021,FIBER_DIRTY,1.20,S179,100179\n", export(t, newest()));
            t.closeConnection();
        }
    }

    /** title for button, exported for the newest day: lines lines, the first the header that title's headers give. */
    static String[] exported(SplicerProcess s, String model, int button, int lines, Function<title, String[]> headers) throws Exception {
        // Every call goes through press, so each export uses a new main and title, and title's
        // connection is closed before the checks.
        title t = connected(press(s, model, button));
        String[] csv = export(t, newest()).split("\n");
        t.closeConnection();
        // lines counts the header too: 3 means the header plus two records.
        assertEquals(lines, csv.length);
        assertEquals(String.join(",", headers.apply(t)), csv[0]);
        return csv;
    }

    @Test
    public void exportWritesS185Columns() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S185")) {
            // For S185, button1 exports use extendedSpliceHeaders, button2 errorExtendedHeaders
            // and button9 arcHeaders; each gives the header and two records for the newest day.
            String[] csv = exported(s, "S185", R.id.button1, 3, t -> t.extendedSpliceHeaders);
            String d = newest().format(YMD);
            assertEquals("00002,0002,0052,1506," + d + " 16:14:22,24,1010,MM-MM,MMF50,MMF50,PANDA,PANDA,2.03,120,0,0.02,32.0,1.0,"
                    + "12.0,0.2,0.4,0.6,CLAD,0.4,0.1,0.6,0.2,No Error,S185,100185", csv[1]);
            csv = exported(s, "S185", R.id.button2, 3, t -> t.errorExtendedHeaders);
            assertEquals("0002,0002,0000,1602," + d + " 16:14:22,24,1010,MM-MM,MMF50,MMF50,SM,SM,2.03,E034,GAP_ERROR,S185,100185", csv[1]);
            csv = exported(s, "S185", R.id.button9, 3, t -> t.arcHeaders);
            assertEquals("0002,0002,0052,1702," + d + " 16:14:22,24,1010,MM-MM,117,1,118,7.0,0.0,S185,100185", csv[1]);
        }
    }

    @Test
    public void spliceListLoadsMoreAndExportsInS124Form() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S124")) {
            Intent i = press(s, "S124", R.id.button1);
            String d = newest().format(YMD);
            List<String> tbl = Files.readAllLines(file("set_tbl.txt"));
            Files.write(file("set_tbl.txt"), tbl.subList(0, 8));   // the first record: header, 4 fibers, program and fibers
            title t = connected(i);
            ListView list = t.findViewById(R.id.listView2);
            drag(list);
            // Only the first two rows are compared; the drag has loaded the records after them.
            assertEquals(List.of("[00001] " + d + " 17:07:11", "[00002] " + d + " 16:14:22"), rows(list).subList(0, 2));
            String[] csv = export(t, newest()).split("\n");
            t.closeConnection();
            assertEquals(38, csv.length);   // two records of 19 lines
            // The S124 form puts each record as Name,Value lines padded to seven columns, then
            // spliceSummaryHeader and four lines numbered 1 to 4: 14 + 1 + 4 = 19 lines per
            // record, record 00002 first.
            assertEquals(List.of("No.,00002,,,,,", "Before Images,0002,,,,,", "After Images,0052,,,,,", "Arc Count,1506,,,,,",
                    "Date," + d + " 16:14:22,,,,,", "Temperature[deg.C],24,,,,,", "Pressure[hPa],1010,,,,,", "Program Name,MM-MM,,,,,",
                    "Left Fiber,MMF50,,,,,", "Right Fiber,MMF50,,,,,", "Arc Power,120,,,,,", "Arc Comp.,0,,,,,", "Model,S124,,,,,",
                    "Serial,100124,,,,,", t.spliceSummaryHeader, "1,0.03,0.1,0.2,0.1,11.0,NULL", "2,0.04,0.2,0.4,0.1,12.0,NULL",
                    "3,0.05,0.3,0.6,0.1,13.0,NULL", "4,0.06,0.4,0.8,0.1,14.0,NULL"), List.of(csv).subList(0, 19));
            // S124 arc test exports use arcTestHeaders, with one line per record after the header.
            csv = exported(s, "S124", R.id.button9, 3, x -> x.arcTestHeaders);
            assertEquals("0002,0002,0052,1702," + d + " 16:14:22,24,1010,MM-MM,117,1,118,S124,100124,6.0,-0.5,NULL,7.0,0.0,NULL,"
                    + "8.0,0.5,ARC_UNSTABLE", csv[1]);
        }
    }
}
