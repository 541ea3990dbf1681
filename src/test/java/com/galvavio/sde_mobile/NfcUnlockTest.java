package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import app.net.UdpReceiverThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcUnlockTest {

    /**
     * A tapped NDEF tag. Robolectric has no NFC controller: the NFC service's tag interface is a
     * stand-in here that keeps each message written and answers ndefWrite with result (0 written,
     * -1 an I/O error). The write runs the real NfcHelper and Ndef code up to that call.
     */
    static class TappedTag {
        final List<NdefMessage> written = new ArrayList<>();
        final Tag tag;

        TappedTag(int result) {
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("ndefWrite")) {
                            written.add((NdefMessage) args[1]);
                            return result;
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;   // isTagUpToDate, isNdef
                    });
            tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{new Bundle()}, 1, 0, service);
            // Robolectric's ShadowBasicTagTechnology.connect() only marks itself connected; the real
            // connect() also sets the tag's connected technology, which writeNdefMessage checks.
            tag.setConnectedTechnology(TagTechnology.NDEF);
        }

        /** The tag as the foreground dispatch delivers it, holding a message with record first. */
        Intent intent(NdefRecord first) {
            return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(first)});
        }
    }

    static void enterPassword(Activity activity, String digits) {
        shadowOf(activity).clickMenuItem(R.id.itm1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(digits);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagTappedOnMainGetsOneTextRecordWithPassword() {
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        enterPassword(controller.get(), "482913");
        TappedTag tapped = new TappedTag(0);
        controller.newIntent(tapped.intent(NdefRecord.createTextRecord("en", "SPLICER")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, tapped.written.size());
        NdefRecord[] records = tapped.written.get(0).getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_WELL_KNOWN, records[0].getTnf());
        assertEquals("T", new String(records[0].getType(), StandardCharsets.US_ASCII));
        assertEquals("\u0002ja482913****", new String(records[0].getPayload(), StandardCharsets.UTF_8));
        assertEquals("unlock!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void uriTagIsLeftAloneAndFailedWriteShowsNoDialog() throws Exception {
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "set_tbl.txt").createNewFile();   // an empty fusion list
        Intent open = new Intent(RuntimeEnvironment.getApplication(), title.class).putExtra("ret_no", 3).putExtra("pass_no", "246810");
        ActivityController<title> controller = Robolectric.buildActivity(title.class, open).setup();

        TappedTag uri = new TappedTag(0);
        controller.newIntent(uri.intent(NdefRecord.createUri("http://127.0.0.1/")));
        TappedTag failing = new TappedTag(-1);
        controller.newIntent(failing.intent(NdefRecord.createTextRecord("en", "SPLICER")));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(uri.written.isEmpty());
        assertEquals(1, failing.written.size());
        assertTrue(ShadowLog.getLogsForTag("TITLE").stream().anyMatch(l -> l.msg.startsWith("N)NG")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
    }

    @Test
    public void passwordSetInMainOrSearchMenuIsReadBackWhenSearchOpens() throws InterruptedException {
        UdpReceiverThread.broadcastAddress = "127.0.0.1";
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        try {
            Intent search = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            enterPassword(controller.get(), "123456");
            enterPassword(controller.get(), "98765");
            assertEquals("123456", controller.get().password);
            assertEquals("123456", openAndSetPassword(search, "654321"));
            assertEquals("654321", openAndSetPassword(search, "6543210"));
            assertEquals("654321", openAndSetPassword(search, null));
        } finally {
            UdpReceiverThread.broadcastAddress = "255.255.255.255";
            controller.pause().stop().destroy();
        }
    }

    /** Opens the search screen, reads the password it loaded, then enters digits in its menu. */
    static String openAndSetPassword(Intent search, String digits) throws InterruptedException {
        ActivityController<udp_broadcast> udp = Robolectric.buildActivity(udp_broadcast.class, search).setup();
        try {
            String loaded = udp.get().password;
            if (digits != null) enterPassword(udp.get(), digits);
            return loaded;
        } finally {
            udp.pause().stop().destroy();
            udp.get().receiverThread.join(5000);   // UDP port 2017 is free once the receiver has left receive()
        }
    }
}
