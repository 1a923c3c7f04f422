/*
 * Robolectric tests for the remote-side connect screen. They cover code validation and joining the
 * hotspot named from the code with the password from TextUtil.apPassword. They also cover moving
 * to the connected state on a network broadcast, opening the preview and disconnecting. The last
 * tests cover the failure after a wait, cancelling the wait, and ending the watcher thread when
 * the activity is destroyed.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.telvozo.remoteshot.util.TextUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PConnectActivityTest {

    /**
     * The failure text is compared whole, so any change to the string breaks these tests.
     */
    private static final String FAILED = "无法连接到摄像头, 请检查另一台手机是否已经开启热点, 如果热点已经开启, 请检查是否输入了正确的连接码";

    private ActivityController<PConnectActivity> controller;
    private PConnectActivity activity;

    @Before
    public void setUp() {
        Support.reset();
        controller = Support.launch(PConnectActivity.class);
        activity = controller.get();
    }

    /**
     * Types the code and presses connect, as a user would.
     */
    private void connect(String code) {
        ((EditText) activity.findViewById(R.id.secret_code)).setText(code);
        activity.findViewById(R.id.connect).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void rejectsCodesThatAreNotFourDigits() {
        connect("12a");
        assertEquals("请输入正确的连接码", ShadowToast.getTextOfLatestToast());
        connect("123");
        // A count of 2 shows that the second code raised a toast of its own rather than leaving
        // the first one in place.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请输入正确的连接码", ShadowToast.getTextOfLatestToast());
        // No dialog means no connection attempt began.
        assertEquals(null, Support.dialogMessage());
    }

    @Test
    public void joinsTheHotspotNamedFromTheCode() throws Exception {
        // Surrounding spaces in the code are accepted.
        connect(" 1234 ");
        assertEquals("正在连接中", Support.dialogMessage());
        assertTrue(Support.wifi().isWifiEnabled());
        int netId = shadowOf(Support.wifi()).getLastEnabledNetwork().first;
        WifiConfiguration network = shadowOf(Support.wifi()).getWifiConfiguration(netId);
        // The SSID is RS plus the code, in the double quotes WifiConfiguration uses for text
        // SSIDs; the key is quoted the same way.
        assertEquals("\"RS1234\"", network.SSID);
        assertEquals("\"" + TextUtil.apPassword("1234") + "\"", network.preSharedKey);

        Support.joinHotspot("\"RS1234\"");
        // Once the device is on the hotspot, a network state broadcast moves the screen to the
        // connected area and closes the connecting dialog.
        activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.connected_area));
        assertEquals(View.GONE, visibility(R.id.connect_area));
        assertEquals(null, Support.dialogMessage());

        activity.findViewById(R.id.open).performClick();
        assertEquals(PreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Disconnect returns the screen to code entry.
        activity.findViewById(R.id.disconnect).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.connect_area));
        assertEquals(View.GONE, visibility(R.id.connected_area));
    }

    @Test
    public void failsAfterTenSecondsWithoutConnection() throws Exception {
        connect("1234");
        // The length of the wait is bounded by Support.waitFor, not by this test.
        Support.waitFor("the failure dialog", () -> FAILED.equals(Support.dialogMessage()));
    }

    @Test
    public void cancelEndsTheWaitWithoutFailure() throws Exception {
        connect("1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button cancels, the test idles, sleeps 1.5 s and idles again; after
        // that neither the failure dialog nor any other dialog may be showing.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(FAILED, Support.dialogMessage());
        assertEquals(null, Support.dialogMessage());
    }

    @Test
    public void leavingDuringTheWaitEndsTheWatcher() throws Exception {
        connect("1234");
        // The private watcher thread is read before destroy, so the test can join it afterwards.
        Thread watcher = ReflectionHelpers.getField(activity, "connectThread");
        controller.pause().stop().destroy();
        // The thread gets up to 3 s to end after destroy; it must not still be alive, and no
        // failure dialog may follow.
        watcher.join(3000);
        assertFalse(watcher.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(FAILED, Support.dialogMessage());
    }
}
