/*
 * Two Robolectric tests drive PreviewActivity with no camera to reach. One sends a shot and checks
 * the failure dialog, then the lost-hotspot warning after a Wi-Fi state broadcast. The other feeds
 * a portrait frame before layout, and checks that the frame later fills the surface view. Each
 * starts from Support.reset() and ends by waiting for the servers and pausing.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The remote with no camera to reach. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void shotFailsWithoutCameraAndLostHotspotWarns() throws Exception {
        Support.reset();
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = controller.get();
        activity.findViewById(R.id.preview_shot).performClick();
        // With no camera, the click ends in the dialog showing the commendSentFailed text, which
        // may be posted to the main looper from another thread.
        Support.waitFor("the failed dialog", () -> activity.getString(R.string.commendSentFailed).equals(Support.dialogMessage()));

        activity.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        // The broadcast is only delivered to the activity's receiver once the main looper is
        // idled, so the dialog is checked after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("遥控器已断开和摄像头的连接, 请检查摄像头是否关闭了热点", Support.dialogMessage());

        // The servers' threads are let start before they are stopped, so that no port stays taken.
        Support.waitForServers();
        controller.pause();
    }

    @Test
    public void portraitFrameBeforeLayoutFillsTheViewOnceLaidOut() throws Exception {
        Support.reset();
        // Only create() runs here, so the surface view has no size yet when the first frame
        // arrives.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).create();
        PreviewActivity activity = controller.get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        activity.onPreviewDataReceived(jpeg.toByteArray());
        Support.waitFor("the first frame", () -> ReflectionHelpers.getField(activity, "matrix") != null);

        controller.start().postCreate(null).resume().visible();
        View view = activity.findViewById(R.id.surface_view);
        Support.waitFor("a frame drawn over the whole view", () -> {
            // A new frame is sent on each try, so the check sees the matrix as it stands after a
            // frame arrives with the view laid out.
            activity.onPreviewDataReceived(jpeg.toByteArray());
            Thread.sleep(50);
            // The frame's corners, (0,0) and (240,320), must map to (0,0) and (width,height) of
            // the view, each within one pixel.
            float[] corners = {0, 0, 240, 320};
            ((Matrix) ReflectionHelpers.getField(activity, "matrix")).mapPoints(corners);
            float[] expected = {0, 0, view.getWidth(), view.getHeight()};
            for (int i = 0; i < 4; i++) if (Math.abs(corners[i] - expected[i]) > 1) return false;
            return true;
        });
        Support.waitForServers();
        controller.pause();
    }
}
