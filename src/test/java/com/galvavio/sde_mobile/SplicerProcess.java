package com.galvavio.sde_mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs stubs/Splicer.java (the splicer stand-in) on 127.0.0.1 for a test, and keeps what it prints. */
public class SplicerProcess implements AutoCloseable {

    public final Process process;
    /**
     * Synchronized because the reader thread adds lines while waitFor iterates; waitFor holds the
     * list's lock while iterating, as synchronizedList requires.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public SplicerProcess(String model) throws Exception {
        process = startStandIn("Splicer stand-in", lines, "stubs/Splicer.java", model);
    }

    /** The stand-in started with a java option, e.g. "-Dsplit=true" (its replies' closing "\n" comes in a second write). */
    public SplicerProcess(String option, String model) throws Exception {
        process = startStandIn("Splicer stand-in", lines, option, "stubs/Splicer.java", model);
    }

    /** Starts a stand-in from stubs/ and checks its first line; the lines it prints after that go to lines. */
    static Process startStandIn(String banner, List<String> lines, String... args) throws IOException {
        // Uses the java launcher of the running JVM, so the child runs the same Java version; a
        // .java argument is run as a single-file source program.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so error output reaches both the banner
        // check and lines.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        String first = out.readLine();
        // No output at all gives null; any other first line, such as a compile error, fails here
        // with that line in the message.
        if (first == null || !first.startsWith(banner)) throw new IllegalStateException(banner + ": " + first);
        // A daemon thread, so it never keeps the test JVM alive; it ends when the process's output
        // closes or reading fails.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** Waits until the stand-in has printed a line containing text. */
    public boolean waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                // Each pass rescans every line from the start, so text printed before the call
                // also counts and a repeated wait for the same text returns at once.
                for (String line : lines) if (line.contains(text)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * main as the app joins it: started by the launcher, handed the device that the search picked
     * (the extras udp_broadcast returns), then connected to it on 127.0.0.1.
     */
    public ActivityController<main> connectMain(String model, String serial) throws InterruptedException {
        // setup() makes main start udp_broadcast for a result; stopping main, delivering the
        // result and then restarting it follows the path of returning from that search.
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        Intent search = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        Intent pick = new Intent().putExtra("device_address", "127.0.0.1").putExtra("device_model", model)
                .putExtra("device_serial", serial).putExtra("device_password", "000000");
        shadowOf(controller.get()).receiveResult(search, Activity.RESULT_OK, pick);
        controller.restart().resume();
        // One deadline covers connecting; the wait for image and timer after the keep-alive runs
        // until 5 s past it, while waitFor has its own 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (controller.get().connectionState != 5 && System.currentTimeMillis() < end) Thread.sleep(20);
        if (controller.get().connectionState != 5) throw new IllegalStateException("main did not connect");
        // The first keep-alive screen ("CL A") shares the connection with the buttons' commands: let it finish.
        if (!waitFor("CL A", 5000)) throw new IllegalStateException("no keep-alive");
        while ((controller.get().receivingImage || controller.get().timerPaused) && System.currentTimeMillis() < end + 5000) Thread.sleep(20);
        return controller;
    }

    /** Polls condition for up to 10 s, letting the main looper run. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each idle, so one already true returns without idling;
        // the timeout is checked after an idle, then the loop sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** The next activity started for screen (a class name or an action), skipping others started before it. */
    public static Intent started(Activity a, String screen) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = {null};
        waitUntil(() -> {
            // Drains Robolectric's started-activity queue; intents that do not match are consumed,
            // so a later started call will not see them.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                // An intent with a component matches by its class name, one without by its action.
                if (screen.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** FileProvider caches its roots statically, while each test has its own external storage directory. */
    public static void clearFileProviderCache() throws Exception {
        // Reflection on FileProvider's private static field; if the library has no such field this
        // throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Override
    public void close() throws Exception {
        // Clearing deviceAddress keeps the next main from connecting at once to this process's
        // address.
        main.deviceAddress = "";
        process.destroy();
        // Waits for the process to exit, so the next test does not start while it still runs.
        process.waitFor();
    }
}
