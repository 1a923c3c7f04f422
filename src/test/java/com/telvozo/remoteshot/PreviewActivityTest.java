package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The remote with no camera to reach. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void shotFailsWithoutCameraAndLostHotspotWarns() throws Exception {
        Support.reset();
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = controller.get();
        activity.findViewById(R.id.preview_shot).performClick();
        Support.waitFor("the failed dialog", () -> activity.getString(R.string.commendSentFailed).equals(Support.dialogMessage()));

        activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("遥控器已断开和摄像头的连接, 请检查摄像头是否关闭了热点", Support.dialogMessage());

        // The servers' threads are let start before they are stopped, so that no port stays taken.
        Support.waitForServers();
        controller.pause();
    }
}
