/*
 * Tests main's other jobs against a SplicerProcess or a bare ServerSocket: the periodic screen
 * preview, the remote screen's keys, touches and reconnects, the menus, the language switch,
 * opened .fus/.hea files, and Back. idle() runs the main looper, and screen() polls an ImageView
 * with it until its bitmap passes a check. byText walks a view tree for a button, count tallies
 * the commands the SplicerProcess logged, and colour compares a pixel loosely. FirmwareUpdateTest
 * reuses idle, screen and byText.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.net.UdpReceiverThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** main's preview, remote control, menus, language, opened file and Back, against the splicer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainOtherJobsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture an image view shows once it satisfies ok. */
    static Bitmap screen(ImageView v, Predicate<Bitmap> ok, long ms) throws InterruptedException {
        // Each round idles the main looper so that posted image updates land, checks the image,
        // then sleeps 20 ms, until ms have passed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            // Only a BitmapDrawable is tested; any other drawable in the view is passed over.
            if (v.getDrawable() instanceof BitmapDrawable && ok.test(((BitmapDrawable) v.getDrawable()).getBitmap())) {
                return ((BitmapDrawable) v.getDrawable()).getBitmap();
            }
        }
        throw new AssertionError("screen not shown");
    }

    static View byText(View v, String text) {
        // Depth-first, and the first match in child order wins. It returns null when nothing
        // matches, so a caller's performClick then throws.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static long count(SplicerProcess s, String command) {
        synchronized (s.lines) {
            // endsWith counts the command on any connection, whatever prefix the log line has.
            return s.lines.stream().filter(l -> l.endsWith(command)).count();
        }
    }

    static boolean colour(Bitmap b, int x, int y, int rgb) {   // within the 16-bit screen's rounding
        int p = b.getPixel(x, y);
        // Compares blue, green and red (shifts 0, 8, 16), each within 12, and ignores alpha. For
        // example, 0x152545 against 0x102040 differs by 5 per channel and passes.
        for (int sh = 0; sh <= 16; sh += 8) if (Math.abs((p >> sh & 255) - (rgb >> sh & 255)) > 12) return false;
        return true;
    }

    @Test
    public void keepAliveShowsSplicerScreenEveryFiveSeconds() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S179")) {
            ActivityController<main> c = s.connectMain("S179", "100179");
            Bitmap first = screen(c.get().imageView, b -> true, 3000);
            long t = System.currentTimeMillis();
            assertEquals(480, first.getWidth());
            assertTrue(colour(first, 5, 5, 0x102040));
            // Right after the first image, exactly one screen request has been logged.
            assertEquals(1, count(s, "CL A"));
            // b != first needs a new bitmap object with the same colour, which is the next
            // refresh.
            screen(c.get().imageView, b -> b != first && colour(b, 5, 5, 0x102040), 7000);
            // More than 3.5 s later, a five-second cycle with some slack for timing.
            assertTrue(System.currentTimeMillis() - t > 3500);
            assertEquals(2, count(s, "CL A"));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void remoteSendsKeysAndTouchesAndShowsTheirScreen() throws Exception {
        try (SplicerProcess s = new SplicerProcess("S185")) {
            ActivityController<main> c = s.connectMain("S185", "100185");
            // main's button_n8 starts the remote screen, and its intent is read on the next line.
            byText(c.get().findViewById(android.R.id.content), c.get().getString(R.string.button_n8)).performClick();
            ActivityController<remote> rc = Robolectric.buildActivity(remote.class, shadowOf(c.get()).getNextStartedActivity()).setup();
            remote r = rc.get();
            // The normal-size background, in contrast with the l_ image checked on a large screen.
            assertEquals(R.drawable.bt_esc2, shadowOf(r.findViewById(R.id.bt_esc).getBackground()).getCreatedFromResId());
            assertEquals(View.VISIBLE, r.findViewById(R.id.bt_left).getVisibility());
            // A grey baseline at that pixel before anything is pressed.
            screen(r.screen, b -> colour(b, 20, 250, 0x606060), 3000);
            r.findViewById(R.id.bt_power).performClick();
            screen(r.screen, b -> colour(b, 20, 250, 0xFFE000), 5000);   // POWER's key cell lit
            assertTrue(s.waitFor("KC PS POWER", 1000));
            touch(r, 120, 68);
            screen(r.screen, b -> colour(b, 120, 68, 0xFF0000), 5000);   // the cross where it was touched
            assertTrue(s.waitFor("TC 120 68", 1000));
            r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back closes the static socket the remote screen used.
            assertTrue(remote.socket.isClosed());
            rc.pause().stop().destroy();
            c.pause().stop().destroy();
        }
    }

    /** Touches the remote's screen where the image point (x, y) is drawn (fitCenter). */
    static void touch(remote r, int x, int y) {
        // fitCenter scales by the smaller of width/480 and height/272 and centres the image. For a
        // 960x1000 view, k = min(2, 3.68) = 2, and the offsets are 0 and (1000-544)/2 = 228, so
        // point (120, 68) is touched at (240, 364).
        float w = r.screen.getWidth(), h = r.screen.getHeight(), k = Math.min(w / 480, h / 272);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with meta state 0.
        r.screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (w - 480 * k) / 2 + x * k, (h - 272 * k) / 2 + y * k, 0));
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void remoteKeyImagesOnLargeScreenAndTouchInLandscape() throws Exception {
        // Built by hand with the extras the remote screen reads, since no main is running here.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), remote.class).putExtra("port_no", 2016)
                .putExtra("addr_no", "127.0.0.1").putExtra("pass_no", "000000").putExtra("model_no", "S185");
        ActivityController<remote> rc = Robolectric.buildActivity(remote.class, i).setup();   // no splicer yet
        // On a w600dp screen the key background comes from the l_ drawable.
        assertEquals(R.drawable.l_bt_esc2, shadowOf(rc.get().findViewById(R.id.bt_esc).getBackground()).getCreatedFromResId());
        rc.pause().stop().destroy();
        // The qualifiers apply to activities built after this point.
        RuntimeEnvironment.setQualifiers("w1000dp-h600dp-land");
        try (SplicerProcess s = new SplicerProcess("S185")) {
            rc = Robolectric.buildActivity(remote.class, i).setup();
            screen(rc.get().screen, b -> true, 3000);
            touch(rc.get(), 120, 68);
            assertTrue(s.waitFor("TC 120 68", 5000));
            rc.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rc.pause().stop().destroy();
        }
    }

    @Test
    public void remoteAsksAgainWhenTheScreenStallsAndLetsGoOfItsConnections() throws Exception {
        // Port 0 with a backlog of 5, so the recreated screen's connection can wait until
        // accepted. The 10 s timeouts make a stuck step fail instead of hanging.
        try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {   // a splicer that stalls
            device.setSoTimeout(10000);
            Intent i = new Intent(RuntimeEnvironment.getApplication(), remote.class).putExtra("port_no", device.getLocalPort())
                    .putExtra("addr_no", "127.0.0.1").putExtra("pass_no", "000000").putExtra("model_no", "S179");
            ActivityController<remote> rc = Robolectric.buildActivity(remote.class, i).setup();
            Socket first = device.accept();
            first.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
            assertEquals("CL A", in.readLine());
            first.getOutputStream().write("BMB".getBytes());   // a screen begun, then nothing more
            assertEquals("CL A", in.readLine());               // the idle check asks again
            rc.recreate();                                     // turned: the old screen closes its connection
            // Reads until the old connection reaches end of stream, failing if that takes more
            // than 10 s.
            for (long end = System.currentTimeMillis() + 10000; in.readLine() != null; ) {
                assertTrue("old connection still open", System.currentTimeMillis() < end);
            }
            first.close();
            // The second connection comes from the recreated screen, and closing it from this side
            // must make the app close its socket too.
            try (Socket second = device.accept()) {
                assertEquals("CL A", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
            }                                                  // the splicer closes it: the app closes its end
            SplicerProcess.waitUntil(() -> remote.socket.isClosed());
            rc.pause().stop().destroy();
        }
    }

    @Test
    public void appInfoAndWebPagesFromMainAndDeviceSearch() throws Exception {
        main m = Robolectric.buildActivity(main.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.itm3);
        list info = Robolectric.buildActivity(list.class, shadowOf(m).getNextStartedActivity()).setup().get();
        ListView rows = info.findViewById(R.id.listView);
        // Row 1 holds the version, and row 4 holds the app's folder under external storage.
        assertEquals("Version 1.3.1", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("Name"));
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/SDE Mobile/", ((Map<?, ?>) rows.getAdapter().getItem(4)).get("Data"));
        // Row 3 opens the maker's site in a browser.
        shadowOf(rows).performItemClick(3);
        assertEquals(Uri.parse("http://www.vendor.example"), shadowOf(info).getNextStartedActivity().getData());
        shadowOf(m).clickMenuItem(R.id.itm4);
        assertEquals(Uri.parse("http://maker-site.example/"), shadowOf(m).getNextStartedActivity().getData());

        // Set because the search screen listens once set up; the finally block restores it, since
        // this class has no tearDown.
        UdpReceiverThread.broadcastAddress = "127.0.0.1";
        ActivityController<udp_broadcast> search = Robolectric.buildActivity(udp_broadcast.class).setup();
        try {
            shadowOf(search.get()).clickMenuItem(R.id.itm3);
            // The search screen's itm3 opens the list screen with ret_no 1.
            assertEquals(1, shadowOf(search.get()).getNextStartedActivity().getIntExtra("ret_no", 0));   // list: app info
            shadowOf(search.get()).clickMenuItem(R.id.itm4);
            assertEquals(Uri.parse("http://product-info.example/manual/"), shadowOf(search.get()).getNextStartedActivity().getData());
        } finally {
            search.pause().stop().destroy();
            UdpReceiverThread.broadcastAddress = "255.255.255.255";
        }
    }

    @Test
    public void languageSwitchRestartsMainInTheOtherLanguage() {
        Locale before = Locale.getDefault();
        try {
            // Starting from US, the toggle switches to Japanese, and a second toggle switches
            // back.
            Locale.setDefault(Locale.US);
            main m = Robolectric.buildActivity(main.class).setup().get();
            shadowOf(m).clickMenuItem(R.id.itm2);
            assertEquals(Locale.JAPAN, Locale.getDefault());
            // Switching finishes main and starts it again, so that the new locale applies.
            assertTrue(m.isFinishing());
            main ja = Robolectric.buildActivity(main.class, shadowOf(m).getNextStartedActivity()).setup().get();
            // The Japanese string shows the restarted main reads resources in the new locale.
            assertEquals("ファームウェア更新", ja.getString(R.string.button_n7));
            shadowOf(ja).clickMenuItem(R.id.itm2);
            assertEquals(Locale.US, Locale.getDefault());
            assertEquals(main.class.getName(), shadowOf(ja).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restored because Locale.getDefault is shared by the whole JVM.
            Locale.setDefault(before);
        }
    }

    @Test
    public void openedFusOrHeaFileIsCopiedAndMarked() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "SDE Mobile"), files = RuntimeEnvironment.getApplication().getFilesDir();
        File copy = new File(files, "fus_hea.txt"), fus = new File(files, "fus.txt"), hea = new File(files, "hea.txt");
        dir.mkdirs();
        // Each file contains its own name, so the copy shows which file was copied.
        for (String name : new String[]{"a.fus", "b.hea", "c.txt"}) Files.write(new File(dir, name).toPath(), name.getBytes());
        Robolectric.buildActivity(main.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "a.fus")))).setup();
        assertEquals("a.fus", new String(Files.readAllBytes(copy.toPath())));
        // The copy is marked as .fus by fus.txt, and there is no .hea marker.
        assertTrue(fus.exists() && !hea.exists());
        Uri content = Uri.parse("content://com.example.mail/attachment/7");   // another app's document named b.hea
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // A fake query result: only DISPLAY_NAME maps to column 0, and every string read is b.hea,
        // so the app learns the name from the content resolver.
        resolver.setCursor(content, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return "b.hea"; }
            @Override public void close() { }
        });
        // The bytes the app reads through the content resolver for that URI.
        resolver.registerInputStream(content, new FileInputStream(new File(dir, "b.hea")));
        Robolectric.buildActivity(main.class, new Intent(Intent.ACTION_VIEW, content)).setup();
        assertEquals("b.hea", new String(Files.readAllBytes(copy.toPath())));
        // The markers swap: opening a .hea file removes fus.txt.
        assertTrue(hea.exists() && !fus.exists());
        // Deleted so that the next check can tell whether a new copy was made.
        copy.delete();
        Robolectric.buildActivity(main.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "c.txt")))).setup();
        // A file that is neither .fus nor .hea makes no copy and also clears both markers.
        assertFalse(copy.exists() || fus.exists() || hea.exists());
    }

    @Test
    public void backOnMainOpensDeviceSearchAgain() {
        main m = Robolectric.buildActivity(main.class).setup().get();
        // Takes the search request main makes on setup, so the next read sees only the one Back
        // starts.
        shadowOf(m).getNextStartedActivityForResult();
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(udp_broadcast.class.getName(), shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
