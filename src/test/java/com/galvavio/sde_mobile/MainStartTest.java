/*
 * Checks under Robolectric that starting main from the launcher at once opens udp_broadcast for a
 * result with request code 1, then tears main down.
 */
package com.galvavio.sde_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @Test
    public void launcherStartOpensDeviceSearchForResult() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<main> controller = Robolectric.buildActivity(main.class, launch).setup();
        // Robolectric records each start-for-result; if main started none, next is null and the
        // following assert throws a NullPointerException.
        ShadowActivity.IntentForResult next = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(udp_broadcast.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        controller.pause().stop().destroy();
    }
}
