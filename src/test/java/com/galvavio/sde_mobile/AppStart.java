/*
 * Drives the app's first screens under Robolectric in the order the system would use: main is
 * launched, the device search it starts for a result is set up, a row is picked, and the result
 * goes back to main before it resumes. Each switch follows Android's sequence for one activity
 * covering another: pause the old one, set up the new one, then stop the old one. waitFor runs the
 * main looper while polling, so posted UI work happens while background threads get replies. What
 * the screens show is printed, not asserted.
 */
package com.galvavio.sde_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.net.UdpReceiverThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command (stubs/start.sh runs it with the splicer stand-in up); not a test, and
 * its name keeps it out of the test run. Starts the launcher activity main as Android would, follows
 * it into the device search, picks the device found there, returns to main, waits for main to connect
 * and show the splicer's screen, and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper before checking the deadline, then sleeps 50 ms. A
        // condition still false after 15 seconds throws, naming what was awaited.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no " + what + " within 15 s");
        }
    }

    @Test
    public void start() throws Exception {
        // The address must be set before main is built, because the search starts during setup.
        UdpReceiverThread.broadcastAddress = "127.0.0.1";   // the search's broadcast goes to the stand-in only
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<main> home = Robolectric.buildActivity(main.class, launch).setup();
        // main starts the search for a result during setup. The recorded intent is kept so the
        // result can be delivered against that same request.
        Intent search = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        home.pause();
        ActivityController<udp_broadcast> finder = Robolectric.buildActivity(udp_broadcast.class, search).setup();
        home.stop();
        // The list is found by position, as the first child of the content view's first child, so
        // the search layout must keep it there.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) finder.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        waitFor("device found", () -> list.getChildCount() > 0);
        String row = ((TextView) list.getChildAt(0).findViewById(R.id.item_text)).getText().toString();
        shadowOf(list).performItemClick(0);
        finder.pause();
        // receiveResult passes the picked row's result code and intent to main's onActivityResult
        // for the search request.
        shadowOf(home.get()).receiveResult(search, shadowOf(finder.get()).getResultCode(), shadowOf(finder.get()).getResultIntent());
        home.restart().resume();
        finder.stop().destroy();
        main m = home.get();
        // main connects in the background, so the test polls connectionState and then waits for a
        // bitmap in imageView.
        waitFor("connection", () -> m.connectionState == 5);
        waitFor("splicer screen", () -> m.imageView.getDrawable() instanceof BitmapDrawable);

        System.out.println("\n== Device search (" + finder.get().getTitle() + "), row picked:\n   " + row.replace("\r\n", " / "));
        System.out.println("== " + m.getTitle() + " (main), connected to " + main.deviceAddress + ":2016");
        System.out.println("   " + m.serialText.getText());
        System.out.println("   [splicer screen " + ((BitmapDrawable) m.imageView.getDrawable()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) m.imageView.getDrawable()).getBitmap().getHeight() + "]");
        // The buttons are taken as siblings of serialText, so only Button children of that parent
        // are printed.
        ViewGroup buttons = (ViewGroup) m.serialText.getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View v = buttons.getChildAt(i);
            if (v instanceof Button) System.out.println("   [" + ((Button) v).getText() + "]");
        }
        home.pause().stop().destroy();
    }
}
