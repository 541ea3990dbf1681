package com.galvavio.sde_mobile;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;

/**
 * The README's way to run wifi by hand (with the splicer and relay stand-ins up); not a test, and its
 * name keeps it out of the test run. Starts wifi as a remote-support launcher does, with the device
 * and the relay on 127.0.0.1; wifi then works each command typed into the relay stand-in, until that
 * stand-in stops. -Dmodel=S179|S185|S124 (the splicer stand-in's), -DcmdPort=50100 -DmonPort=50101
 * (the relay stand-in's), -Droot=R001, -Dversion=1.00 (the firmware version wifi is handed),
 * -Dsite=<port of a web proxy on 127.0.0.1 that VG DW asks; none by default, so VG DW finds nothing>.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiStart {

    /** wifi started with the explicit intent a remote-support launcher sends: the device, then the relay. */
    static ActivityController<wifi> start(String model, int cmdPort, int monPort, String root, String version) {
        new File(Environment.getExternalStorageDirectory(), "SDE Mobile").mkdirs(); // the app's folder (main makes it)
        // The serial is "100" plus the model without its first letter, and ver_no joins with "*":
        // version 1.20 on S179 gives "VG*1.20*S179".
        Intent launch = new Intent().setClassName("com.galvavio.sde_mobile", wifi.class.getName())
                .putExtra("port_no", 2016).putExtra("addr_no", "127.0.0.1").putExtra("pass_no", "000000")
                .putExtra("model_no", model).putExtra("serial_no", "100" + model.substring(1))
                .putExtra("wf_pi_no", "127.0.0.1").putExtra("wf_nport_no", cmdPort).putExtra("wf_mport_no", monPort)
                .putExtra("wf_remote_no", root).putExtra("ver_no", "VG*" + version + "*" + model);
        return Robolectric.buildActivity(wifi.class, launch).setup();
    }

    /** Leaves wifi as a person does: BACK (it closes the device connection and stops polling). */
    static void stop(ActivityController<wifi> controller) {
        // Only the key-down event is sent.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
    }

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads a system property as an int, using the default when it is unset
        // or not a number.
        int cmdPort = Integer.getInteger("cmdPort", 50100);
        // VG DW asks the maker's site through this proxy on 127.0.0.1: nothing leaves the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("site", "9"));
        ActivityController<wifi> controller = start(System.getProperty("model", "S179"), cmdPort,
                Integer.getInteger("monPort", 50101), System.getProperty("root", "R001"), System.getProperty("version", "1.00"));
        System.out.println("wifi polls the relay stand-in on 127.0.0.1:" + cmdPort + "; stop that stand-in to end");
        while (true) {
            Thread.sleep(1000);
            // The probe is closed at once; a refused connection throws and ends the loop, which
            // then stops wifi.
            try (Socket probe = new Socket("127.0.0.1", cmdPort)) {
                // still there (a connection with no request is answered with nothing)
            } catch (java.io.IOException gone) {
                break;
            }
        }
        stop(controller);
    }
}
