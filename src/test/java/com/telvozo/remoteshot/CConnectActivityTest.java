/*
 * Robolectric tests for the camera-side connect screen. They cover the create button's progress
 * toggle and the hotspot state broadcasts that show the code or a failure toast. They also cover
 * the open button, which starts CameraActivity at once or only after a confirm dialog, depending
 * on whether the ARP table lists a neighbour.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CConnectActivityTest {

    private CConnectActivity activity;

    @Before
    public void setUp() {
        Support.reset();
        activity = Support.launch(CConnectActivity.class).get();
    }

    /**
     * Sends the hotspot state broadcast and idles the main looper, so the receiver has run before
     * the caller asserts.
     */
    private void hotspotState(int state) {
        activity.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void createShowsProgressUntilCancelled() {
        Button create = activity.findViewById(R.id.create);
        assertEquals(View.VISIBLE, visibility(R.id.create_area));
        assertEquals(View.GONE, visibility(R.id.progress_area));

        create.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.progress_area));
        // While in progress the same button reads 取消, and a second click cancels.
        assertEquals("取消", create.getText().toString());

        create.performClick();
        assertEquals(View.GONE, visibility(R.id.progress_area));
        assertEquals(activity.getString(R.string.connect_c_create), create.getText().toString());
    }

    @Test
    public void hotspotBroadcastsShowTheCodeOrTheFailure() {
        // State 13 must switch to the done area and show the code; state 14 below must toast the
        // failure and switch back.
        hotspotState(13);
        assertEquals(View.GONE, visibility(R.id.create_area));
        assertEquals(View.VISIBLE, visibility(R.id.done_area));
        String text = ((TextView) activity.findViewById(R.id.secret_code)).getText().toString();
        // The label is 连接码, a space, a colon, a space, then exactly four digits; those six leading
        // characters are why substring(6) leaves just the code.
        assertTrue(text, text.matches("连接码 : \\d{4}"));
        String cameraTitle = Robolectric.buildActivity(CameraActivity.class).create().get()
                .getSupportActionBar().getTitle().toString();
        // The camera screen's title must carry the same four digits.
        assertEquals("摄像头 [连接码 " + text.substring(6) + "]", cameraTitle);

        hotspotState(14);
        assertEquals("热点创建失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.create_area));
        assertEquals(View.GONE, visibility(R.id.done_area));
    }

    @Test
    public void openStartsTheCameraAtOnceWhenTheRemoteHasJoined() {
        // With the neighbour entry in place, the camera starts without a dialog.
        activity.findViewById(R.id.open).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openAsksFirstWhenNoRemoteHasJoined() throws Exception {
        // No remote: the ARP table of the test's network namespace is emptied for the while.
        ip("neigh", "del", "127.0.0.1", "dev", "rs0");
        try {
            activity.findViewById(R.id.open).performClick();
        } finally {
            // The entry is put back in finally, as a permanent neighbour, so a click that throws
            // cannot leave later tests without a remote.
            ip("neigh", "add", "127.0.0.1", "lladdr", "02:00:00:00:00:01", "dev", "rs0", "nud", "permanent");
        }
        // Nothing starts until the dialog's positive button is pressed; the idle then lets the
        // work it posts run.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        // inheritIO shows the command's output in the test log, and a non-zero exit fails the test
        // instead of letting it run against the wrong table.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
