/*
 * Runs CameraActivity and PreviewActivity side by side in one Robolectric process and checks what
 * passes between them. The tests cover shots started from either side with the dialogs the remote
 * shows, the zoom slider, tap-to-focus on both screens, preview frames reaching the remote, and
 * resuming with the surface kept. setUp registers a back camera and launches both activities. It
 * then gives the camera's parameters focus, metering and zoom support, and fires the preview
 * surface callbacks by hand before waiting for the servers.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The camera and the remote in one run: in the test's network namespace each is the other's peer. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private ActivityController<CameraActivity> cameraController;
    private ActivityController<PreviewActivity> previewController;
    private CameraActivity camera;
    private PreviewActivity preview;
    private Camera device;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        Support.joinHotspot("\"RS1234\"");
        // A back camera at index CAMERA_FACING_BACK with a sensor orientation of 90 gives
        // CameraActivity a device to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        cameraController = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = cameraController.get();
        previewController = Robolectric.buildActivity(PreviewActivity.class).setup();
        preview = previewController.get();

        // The private camera field holds the device the activity opened; the tests read its
        // parameters to see what the remote changed.
        device = ReflectionHelpers.getField(camera, "camera");
        Camera.Parameters parameters = device.getParameters();
        // One focus area, one metering area and a zoom range up to 30 give the focus and zoom code
        // something to set.
        shadowOf(parameters).setMaxNumFocusAreas(1);
        shadowOf(parameters).setMaxNumMeteringAreas(1);
        parameters.set("max-zoom", 30);
        parameters.set("zoom-supported", "true");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The fake holder creates no surface by itself, so surfaceCreated and a 320 x 480
        // surfaceChanged are fired here.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 480);
        Support.waitForServers();
    }

    @After
    public void tearDown() {
        cameraController.pause();
        previewController.pause();
    }

    private List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) messages.add(message.getText().toString());
        }
        return messages;
    }

    private void waitForRemoteMessages(final String... expected) throws Exception {
        // Polls until every expected text has appeared in some dialog shown so far; the order is
        // not checked, and dialogs already dismissed still count.
        Support.waitFor("the remote's dialogs", () -> {
            List<String> messages = shownMessages();
            for (String message : expected) if (!messages.contains(message)) return false;
            return true;
        });
    }

    @Test
    public void remoteShotTakesAPictureAndHearsTheResult() throws Exception {
        preview.findViewById(R.id.preview_shot).performClick();
        // The sending dialog appears as soon as the button is clicked, before any reply.
        assertEquals(preview.getString(R.string.sendingCommend), Support.dialogMessage());
        // The remote must then have shown all four messages: command sent, 处理中…, taking picture
        // and the token error.
        waitForRemoteMessages(preview.getString(R.string.commendSentSuccess), "处理中…",
                preview.getString(R.string.takingPicture), preview.getString(R.string.pictureTokenError));
    }

    @Test
    public void cameraShotTellsTheRemoteAndCancelCloses() throws Exception {
        camera.findViewById(R.id.camera_shot).performClick();
        waitForRemoteMessages(preview.getString(R.string.takingPicture), preview.getString(R.string.pictureTokenError));
        // After the result arrives, the camera's shot button must accept clicks again.
        assertTrue(camera.findViewById(R.id.camera_shot).isClickable());

        camera.findViewById(R.id.camera_cancel).performClick();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void zoomSliderZoomsTheCamera() throws Exception {
        SeekBar seekBar = preview.findViewById(R.id.seekBar);
        seekBar.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, so the test invokes the listener
        // the way a finished drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // 12 is 40 percent of the max-zoom of 30 set in setUp; the change arrives asynchronously,
        // hence the wait.
        Support.waitFor("the zoom", () -> device.getParameters().getZoom() == 12);
    }

    /** A tap as the screen sends it, through the window, on the view's centre. */
    private static void tapCentre(View view) {
        // Window coordinates are used because the event is dispatched at the root view and routed
        // by hit testing, as a real touch would be; only ACTION_DOWN is sent.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    @Test
    public void tapOnTheCameraFocusesThere() {
        tapCentre(camera.findViewById(R.id.surfaceView));
        // Camera.Area coordinates run from -1000 to 1000 across the frame, so a tap on the centre
        // maps to 0.
        assertEquals(0, device.getParameters().getFocusAreas().get(0).rect.centerY());
    }

    @Test
    public void resumeWithTheSurfaceKeptRestartsThePreview() throws Exception {
        // The surface survives the pause and resume, so no surface callback fires; the camera read
        // again must be previewing anyway.
        cameraController.pause().resume();
        Camera reopened = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(reopened).isPreviewing());
        Support.waitForServers();
    }

    @Test
    public void previewFrameReachesTheRemoteAndTapFocusesTheCamera() throws Exception {
        Support.waitFor("a decoded frame", () -> {
            // 115200 bytes is a 320 x 240 frame at 12 bits per pixel, as in NV21: 76800 luma plus
            // 38400 chroma; frames are sent again every 150 ms until the remote's matrix field is
            // set.
            shadowOf(device).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            Thread.sleep(150);
            return ReflectionHelpers.getField(preview, "matrix") != null;
        });

        View view = preview.findViewById(R.id.surface_view);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        tapCentre(view);
        View focus = preview.findViewById(R.id.focus);
        // The focus marker is centred on the tap horizontally, and its bottom edge sits on the
        // tap, within one pixel.
        assertEquals(x, focus.getX() + focus.getWidth() / 2, 1);
        assertEquals(y, focus.getY() + focus.getHeight(), 1);

        // Focus reaches the camera through the servers, so it is awaited; a centre tap gives a
        // centre of 0, 0 for both the focus and the metering area.
        Support.waitFor("the focus areas", () -> device.getParameters().getFocusAreas() != null);
        List<Camera.Area> focusAreas = device.getParameters().getFocusAreas();
        assertEquals(0, focusAreas.get(0).rect.centerX());
        assertEquals(0, focusAreas.get(0).rect.centerY());
        Camera.Area metering = device.getParameters().getMeteringAreas().get(0);
        assertEquals(0, metering.rect.centerX());
        assertEquals(0, metering.rect.centerY());
        assertNotNull(metering);
    }
}
