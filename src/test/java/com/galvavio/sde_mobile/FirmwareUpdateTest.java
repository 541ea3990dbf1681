/*
 * Runs main's firmware-update flow, from the update button through the list screen's download and
 * upload, against a SplicerProcess. An HttpServer on loopback is set as the JVM's HTTP proxy, so
 * the app's requests reach it with absolute URLs, which are the keys of the map passed to site().
 * Any URL not in the map gets 502. Each test chains updateButton, open and ask: press the button,
 * wait for the list's download to end and check its first rows, then press the list's button and
 * confirm the version question. closeSite stops the server and clears the proxy properties.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

/**
 * The firmware update (main's update button -> list kind 0) against the splicer stand-in. The maker's site
 * is never reached: the app's HTTP goes to a proxy on 127.0.0.1 that serves files by the URL DownloadTask
 * is given and answers 502 (site unreachable) for anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    HttpServer site;

    void site(Map<String, byte[]> files) throws IOException {
        // Port 0 takes a free port, which is read back for the proxy setting.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", ex -> {
            // Through a proxy, the request line carries the full URL, so the lookup key is the
            // complete URL and not just a path.
            byte[] body = files.get(ex.getRequestURI().toString());
            // A length of -1 sends the 502 with no body.
            ex.sendResponseHeaders(body == null ? 502 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        // Plain HTTP connections in this JVM take these proxy properties, which routes the app's
        // downloads to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
    }

    @After
    public void closeSite() {
        // Every test calls site() first, so site is set here; stop(0) does not wait for exchanges
        // in progress.
        site.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** main connected, its first screen in, then its update button: the list screen it asks for. */
    static Intent updateButton(SplicerProcess s, ActivityController<main> c) throws InterruptedException {
        // Waits for main's first screen image, which shows the connection is up, before the button
        // is pressed.
        MainOtherJobsTest.screen(c.get().imageView, b -> true, 3000);
        MainOtherJobsTest.byText(c.get().findViewById(android.R.id.content), c.get().getString(R.string.button_n7)).performClick();
        // "] VG" matches the request on any connection the SplicerProcess logs.
        assertTrue(s.waitFor("] VG", 1000));
        return shadowOf(c.get()).getNextStartedActivity();
    }

    /** The list screen built from main's intent, once its download has ended; its rows are checked. */
    static list open(Intent intent) throws InterruptedException {
        list l = Robolectric.buildActivity(list.class, intent).setup().get();
        while (l.downloadTask.running) Thread.sleep(20);
        ListView rows = l.findViewById(R.id.listView);
        // Row 0 holds the model, and row 1 holds the version the device reports (1.20).
        assertEquals("S179", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("Data"));
        assertEquals("1.20", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("Data"));
        return l;
    }

    static void ask(list l, String question) {
        l.findViewById(R.id.button).performClick();
        // Idled after the click so the dialog is shown, and again after confirming so the posted
        // work runs.
        MainOtherJobsTest.idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainOtherJobsTest.idle();
    }

    @Test
    public void siteUnreachableUploadsTheFitelFileOrReadsNoFile() throws Exception {
        // An empty map, so every request gets 502.
        site(Map.of());
        try (SplicerProcess s = new SplicerProcess("S179")) {
            ActivityController<main> c = s.connectMain("S179", "100179");
            Intent intent = updateButton(s, c);

            list none = open(intent);   // no .fitel file yet
            // With no local file and the site unreachable, the click only relabels the button; no
            // question appears.
            none.findViewById(R.id.button).performClick();
            assertEquals("NO FIle", ((Button) none.findViewById(R.id.button)).getText().toString());
            none.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back, then a join on the list's thread, so that it ends before the second list
            // opens.
            none.thread.join(2000);

            // 4000 zero bytes named for version 1.30. The name sets the target version in the
            // question, and the size identifies this file in the upload line.
            Files.write(new File(c.get().getFilesDir(), "VER_1.30.fitel").toPath(), new byte[4000]);
            list l = open(intent);
            // The question has the form "current  -->  target", with two spaces on each side of
            // the arrow.
            ask(l, "1.20  -->  1.30");
            assertTrue(s.waitFor("UP AP 4000", 3000));
            assertTrue(s.waitFor("firmware: got 4000 bytes", 5000));
            assertTrue(s.waitFor("] RS", 15000));   // after the app's 10 s wait for a reply it missed
            assertEquals(3, l.progressDialog.getMax());
            assertEquals(3, l.progressDialog.getProgress());
            // Up to 100 rounds of 20 ms, idling each time so that a posted finish can run.
            for (int i = 0; i < 100 && !l.isFinishing(); i++, Thread.sleep(20)) MainOtherJobsTest.idle();
            assertTrue(l.isFinishing());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void siteTxtNamesTheFileToFetchAndCancelStopsTheUpload() throws Exception {
        // The .txt names version 1.40 and the file to fetch. The fetched 3000 bytes tell it apart
        // from the 4000-byte local file.
        site(Map.of("http://downloads.vendor.example/software/S179.txt", "VER 1.40\nS179_140.fitel\n".getBytes(),
                "http://downloads.vendor.example/software/S179_140.fitel", new byte[3000]));
        try (SplicerProcess s = new SplicerProcess("S179")) {
            ActivityController<main> c = s.connectMain("S179", "100179");
            File old = new File(c.get().getFilesDir(), "VER_1.30.fitel");
            Files.write(old.toPath(), new byte[4000]);
            list l = open(updateButton(s, c));
            ask(l, "1.20  -->  1.40");
            // Accepting the newer version deletes the older local file.
            assertFalse(old.exists());
            assertTrue(s.waitFor("UP AP 3000", 3000));   // the file the .txt named, fetched
            l.progressDialog.cancel();
            MainOtherJobsTest.idle();
            // No "got" line within 2.5 s means the cancel stopped the upload.
            assertFalse(s.waitFor("firmware: got", 2500));
            l.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            c.pause().stop().destroy();
        }
    }
}
