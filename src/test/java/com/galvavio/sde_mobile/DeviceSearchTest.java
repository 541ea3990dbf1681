/*
 * Drives the udp_broadcast device-search screen the way main launches it, with a SplicerProcess
 * answering on the loopback address. open() points UdpReceiverThread at loopback, starts the
 * SplicerProcess and main, and keeps the intent main starts for a result. Each test then runs
 * screen.setup() and reads the list through list() and rows(). backToMain() hands the finished
 * search screen's result back to main. tearDown resets the static broadcast address and main's
 * static device fields so that no test leaks state into the next.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import app.net.UdpReceiverThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The device search (udp_broadcast) as main opens it, against the splicer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    SplicerProcess splicer;
    ActivityController<main> home;
    /**
     * Kept because backToMain must hand the result back against the same intent main started.
     */
    Intent search;
    ActivityController<udp_broadcast> screen;

    /** Starts the stand-in and main as the launcher does; returns the search screen main asks for, not yet created. */
    udp_broadcast open(String model) throws Exception {
        // Set before anything is built, because the search screen is created afterwards; tearDown
        // puts back 255.255.255.255.
        UdpReceiverThread.broadcastAddress = "127.0.0.1";
        splicer = new SplicerProcess(model);
        // setup() brings main to resumed, and main starts the search screen for a result by
        // itself; the next line reads that request.
        home = Robolectric.buildActivity(main.class).setup();
        search = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // Only built, not set up, so each test decides when onCreate runs.
        screen = Robolectric.buildActivity(udp_broadcast.class, search);
        return screen.get();
    }

    static ListView list(udp_broadcast s) {
        // Found by position rather than by id: the first child of the first child of the content
        // frame. Any change to that nesting breaks this lookup.
        return (ListView) ((ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** What the list shows once it has rows (the neighbour probe lists off the main thread): each row's text and icon. */
    static List<String> rows(udp_broadcast s) throws InterruptedException {
        // Idling first runs queued main-thread posts. Polling is still needed because rows can
        // arrive from another thread.
        shadowOf(Looper.getMainLooper()).idle();
        SplicerProcess.waitUntil(() -> list(s).getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(s).getChildCount(); i++) {
            View row = list(s).getChildAt(i);
            // Each entry joins the row text, " | ", and the resource id the icon was created from,
            // so one string checks both.
            rows.add(((TextView) row.findViewById(R.id.item_text)).getText() + " | "
                    + shadowOf(((ImageView) row.findViewById(R.id.item_image)).getDrawable()).getCreatedFromResId());
        }
        return rows;
    }

    static String row(String model) {
        // The expected text, left open for the caller to append the icon id. The serial is 100
        // followed by the model's digits, so S179 gives 100179.
        return "Model: " + model + "\r\nSerial: 100" + model.substring(1) + "\r\nIP address: 127.0.0.1 | ";
    }

    /** The search screen has finished: its result goes to main as the system hands it back; main's device line. */
    String backToMain() {
        // Only a finishing screen has a final result to deliver.
        assertTrue(screen.get().isFinishing());
        // main is paused and stopped before the result arrives, matching the state it would be in
        // while the search screen covered it.
        home.pause().stop();
        shadowOf(home.get()).receiveResult(search, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        return home.get().serialText.getText().toString();
    }

    static void close(ActivityController<? extends AppCompatActivity> c) {
        // Null when a test failed or ended before building that activity.
        if (c == null) return;
        // The state is read once, and each step runs only if the activity got that far, so an
        // activity that was only built is never paused, stopped or destroyed.
        Lifecycle.State state = c.get().getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED)) c.destroy();
    }

    @After
    public void tearDown() throws Exception {
        // Closed in the reverse order of opening: the search screen first, then main.
        close(screen);
        close(home);
        if (splicer != null) splicer.close();
        // These static fields outlive the test, so they are reset and the next test's main starts
        // without a picked device.
        main.deviceModel = main.deviceSerial = "";
        UdpReceiverThread.broadcastAddress = "255.255.255.255";
    }

    @Test
    public void broadcastAnswerIsListedOnceAndPickedIntoMain() throws Exception {
        udp_broadcast s = open("S179");
        screen.setup();
        // recordDevice logs the address key for the UDP reply and for the probe onCreate starts, which logs its
        // find after the stand-in's two answers (50 ms each); which comes first depends on the threads, and the
        // second record adds no row.
        List<String> records = new ArrayList<>();
        SplicerProcess.waitUntil(() -> {
            records.clear();
            for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
                // && binds tighter than ||, so every IPAddressOK line is kept, but UDP lines are
                // kept only when the message starts with 127.
                if (l.tag.equals("IPAddressOK") || l.tag.equals("UDP") && l.msg.startsWith("127")) records.add(l.tag + " " + l.msg);
            }
            // One IPAddressOK record and two UDP keys are expected, so the wait ends at three.
            return records.size() >= 3;
        });
        // Sorted because thread timing decides the log order; natural order puts the IPAddressOK
        // entry before the UDP entries.
        records.sort(null);
        assertEquals(List.of("IPAddressOK 127.0.0.1:S179:100179", "UDP 127000000001", "UDP 127000000001"), records);
        // Two records, but still only one row.
        assertEquals(List.of(row("S179") + R.drawable.bt_s179), rows(s));
        // Picking the row finishes the screen, and main then shows the device as model plus
        // serial.
        shadowOf(list(s)).performItemClick(0);
        assertEquals("S179 (Serial:100179)", backToMain());
    }

    @Test
    public void neighbourProbeListsWhatTheBroadcastReceiverSkips() throws Exception {
        udp_broadcast s = open("S185");
        screen.setup();
        assertEquals(List.of(row("S185") + R.drawable.bt_s185), rows(s));
        // Both log lines are required: the UDP request and the SR line on the first TCP
        // connection.
        assertTrue(splicer.waitFor("[udp] VG", 2000) && splicer.waitFor("[tcp#1] SR", 2000));
    }

    @Test
    public void neighbourProbeWaitsForASlowDeviceWithoutHoldingTheScreen() throws Exception {
        // Set here because this test does not call open(); splicer stays null, and tearDown skips
        // it.
        UdpReceiverThread.broadcastAddress = "127.0.0.1";
        CountDownLatch shown = new CountDownLatch(1);
        // A bare socket on port 2016 with a backlog of 1 plays the device.
        try (ServerSocket device = new ServerSocket(2016, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = device.accept()) {   // the first probe only, answered once the screen is up
                    // The reply is held until setup() has returned. Setup finishing while the
                    // probe still waits shows that the probe does not block the main thread.
                    shown.await();
                    s.getOutputStream().write("VG 2.03 S185\r\nSR 100185\r\n".getBytes());
                    // Drains input until the app closes its end.
                    while (s.getInputStream().read() >= 0) {
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // Built without main's intent, so home stays null and close(home) returns at once.
            screen = Robolectric.buildActivity(udp_broadcast.class).setup();
            shown.countDown();
            assertEquals(List.of(row("S185") + R.drawable.bt_s185), rows(screen.get()));
        }
    }

    @Test
    public void typedAddressReturnsTheDeviceOnlyWhenFourNumbers() throws Exception {
        udp_broadcast s = open("S124");
        screen.setup();
        // Two bad inputs come first: five numbers, and a part that is not a number. Each must
        // leave the screen open, and only the third finishes it.
        for (String typed : new String[]{"127.0.0.1.9", "127.0.0.x", "127.0.0.1"}) {
            shadowOf(s).clickMenuItem(R.id.action_share1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The typed string is the assertion message, so a failure names the input that caused
            // it.
            assertEquals(typed, typed.equals("127.0.0.1"), s.isFinishing());
        }
        assertEquals("S124 (Serial:100124)", backToMain());
    }

    @Test
    public void refreshClearsTheListAndSearchesAgain() throws Exception {
        udp_broadcast s = open("S124");
        screen.setup();
        assertEquals(List.of(row("S124") + R.drawable.bt_s124), rows(s));
        shadowOf(s).clickMenuItem(R.id.action_refresh);
        // Checked straight after the click, with no idling, so the clear has to happen
        // synchronously.
        assertEquals(0, list(s).getAdapter().getCount());
        assertEquals(List.of(row("S124") + R.drawable.bt_s124), rows(s));
        // A second TCP connection shows that the search really ran again.
        assertTrue(splicer.waitFor("[tcp#2] SR", 2000));
        // Locked while counting, as every other read of lines is.
        synchronized (splicer.lines) {
            assertTrue(Collections.frequency(splicer.lines, "[udp] VG") >= 2);
        }
    }
}
