/*
 * Acts as the camera end: it opens the back camera into a SurfaceView and streams throttled
 * preview frames to PreviewClient on short-lived threads. It also runs a MessageServer and handles
 * remote commands in onMessageReceived to shoot, zoom or focus. onResume starts the server and
 * opens the camera, and onPause stops the server and releases the camera. The surface callback
 * configures sizes and starts the preview once both camera and surface exist. A shot runs
 * shutterCallback and then pictureCallback, which saves the JPEG with the tilt bucket from the
 * orientation listener, reports success or error through MessageClient, and restarts the preview.
 */
package com.telvozo.remoteshot;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.socket.MessageClient;
import com.telvozo.remoteshot.socket.MessageServer;
import com.telvozo.remoteshot.socket.PreviewClient;
import com.telvozo.remoteshot.util.FileUtil;
import com.telvozo.remoteshot.util.PrefUtil;
import com.telvozo.remoteshot.util.SocketUtil;
import com.telvozo.remoteshot.util.WifiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Kept so inner listeners and threads can pass this activity as a Context.
     */
    private CameraActivity activity;
    private AlertDialog alertDialog;

    private Camera camera;
    /**
     * Reused: it holds the chosen preview size first and then the picture size, so the preview
     * dimensions are copied into previewWidth and previewHeight.
     */
    private Camera.Size size;
    private Camera.Parameters parameters;
    private Button shot;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * A width of 0 means no live surface, and onResume checks this before replaying the surface
     * callbacks.
     */
    private int surfaceWidth, surfaceHeight;
    private MessageServer messageServer;
    private MessageServerThread messageServerThread;
    private WifiUtil wifiUtil;
    private PreviewClient previewClient;
    private ConnectManager connectManager;

    /**
     * Starts at 0, so the first preview frame always passes the 100 ms gap check.
     */
    private long lastSendTime;
    private int previewWidth, previewHeight;

    /**
     * sendPreviewData gates streaming and is cleared during a shot and while paused. active is
     * true only between onResume and onPause and gates remote handlers.
     */
    private boolean sendPreviewData, active;

    /**
     * Checked before every camera call from taps, shots and remote messages, because opening the
     * camera can fail.
     */
    private boolean isCameraOpen;

    /**
     * Tilt buckets for the orientation field, which is passed to FileUtil.savePicture with each
     * photo.
     */
    public static final int ORIENTATION_VERTICAL_NORMAL = 0;
    public static final int ORIENTATION_VERTICAL_EVERT = 1;
    public static final int ORIENTATION_HORIZONTAL_RIGHT = 2;
    public static final int ORIENTATION_HORIZONTAL_LEFT = 3;

    private OrientationEventListener orientationEventListener;

    /**
     * Starts as VERTICAL_NORMAL (0) until the listener reports a reading.
     */
    private int orientation;

    public CameraActivity() {
        connectManager = ConnectManager.getInstance();
        lastSendTime = 0;
        sendPreviewData = true;
        isCameraOpen = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PrefUtil prefUtil = PrefUtil.getInstance(getApplicationContext());

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("摄像头 [连接码 " + prefUtil.getSecretCode() + "]");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_camera);

        initView();

        activity = this;
        wifiUtil = WifiUtil.getInstance(getApplicationContext());
        connectManager.setCameraActivity(this);

        surfaceHolder.addCallback(surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // onResume normally opens the camera first, so this only opens it when that
                    // attempt left camera null. A failure to open or attach is caught and marks
                    // the camera closed.
                    if(camera == null){
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                        isCameraOpen = true;
                    }
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException | RuntimeException e) {
                    isCameraOpen = false;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                try {
                    if(isCameraOpen){
                        parameters = camera.getParameters();

                        // The preview size is the supported size whose area is closest to the
                        // surface, and the picture size is the largest supported size.
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        size = getPreviewSize(parameters.getSupportedPreviewSizes(), width, height);
                        parameters.setPreviewSize(size.width, size.height);

                        // This asks the camera to mark every JPEG as rotated 90 degrees. The tilt
                        // bucket is passed to FileUtil separately.
                        parameters.setRotation(90);
                        previewWidth = size.width;
                        previewHeight = size.height;

                        size = getPictureSize(parameters.getSupportedPictureSizes());
                        parameters.setPictureSize(size.width, size.height);

                        camera.setParameters(parameters);

                        camera.setPreviewCallback(previewCallback);

                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
                        // The preview is turned by the back camera's own mount angle as reported
                        // by CameraInfo.
                        camera.setDisplayOrientation(cameraInfo.orientation);

                        // Started last, after the parameters and preview callback are in place, so
                        // the first frames already reach previewCallback.
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    // Any failure releases and drops the camera, so isCameraOpen stays false and
                    // blocks later shots and focus.
                    isCameraOpen = false;
                    camera.release();
                    camera = null;
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the width is reset; 0 tells onResume that there is no surface to replay.
                surfaceWidth = 0;
            }
        });

        orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int angle) {
                // For example, 90 gives HORIZONTAL_RIGHT, 180 gives VERTICAL_EVERT, and 300 and
                // 325 give HORIZONTAL_LEFT. The listener's unknown value of -1 satisfies angle <=
                // 45 and so gives VERTICAL_NORMAL.
                if(angle > 325 || angle <= 45) orientation = ORIENTATION_VERTICAL_NORMAL;
                else if(angle > 45 && angle <= 135) orientation = ORIENTATION_HORIZONTAL_RIGHT;
                else if(angle > 135 && angle < 225) orientation = ORIENTATION_VERTICAL_EVERT;
                else orientation = ORIENTATION_HORIZONTAL_LEFT;
            }
        };
    }

    private void initView() {
        shot = (Button) findViewById(R.id.camera_shot);
        shot.setOnClickListener(this);
        findViewById(R.id.camera_cancel).setOnClickListener(this);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Coordinates within the view divided by the view size give a 0..1 fraction.
                focus(event.getX() / surfaceView.getWidth(), event.getY() / surfaceView.getHeight());
                return false;
            }
        });
        // This is the same view as surfaceView, looked up again by id.
        surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        sendPreviewData = true;
        // The server starts before the camera opens, so remote messages can arrive before
        // isCameraOpen is true; the handlers check it.
        startServerClient();
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            isCameraOpen = true;
        } catch (Exception e) {
            isCameraOpen = false;
        }
        // A surface that outlived the pause gets no new callbacks, so the new camera is set up
        // here.
        if (isCameraOpen && surfaceWidth > 0) {
            surfaceCallback.surfaceCreated(surfaceHolder);
            surfaceCallback.surfaceChanged(surfaceHolder, PixelFormat.UNKNOWN, surfaceWidth, surfaceHeight);
        }
        if(orientationEventListener != null) orientationEventListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Messaging and streaming stop before the camera goes. The preview callback is detached
        // before release so no frame arrives for a released camera.
        stopServerClient();
        sendPreviewData = false;
        active = false;
        if(orientationEventListener != null) orientationEventListener.disable();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
            } finally {
                // This sits in finally, so the state reads closed even when release throws.
                isCameraOpen = false;
                camera = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_shot:
                if (isCameraOpen) {
                    // The button stays unclickable until pictureCallback finishes, which blocks a
                    // second tap while takePicture is in progress.
                    shot.setClickable(false);
                    camera.takePicture(shutterCallback, null, pictureCallback);
                }
                break;
            case R.id.camera_cancel:
                activity.finish();
                break;
            default:
        }
    }

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            // Streaming stops for the capture, a progress dialog opens, and the remote is told a
            // picture is being taken.
            sendPreviewData = false;
            alertDialog = new AlertDialog.Builder(activity)
                    .setMessage("处理中…").show();
            new MessageClientThread(SocketUtil.PICTURE_TAKING).start();
        }
    };

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // At most one frame per 100 ms is handed off, and none while a send is under way or
            // streaming is off. For example, frames at 0, 33, 66 and 100 ms send only those at 0
            // and 100.
            if(System.currentTimeMillis() - lastSendTime >= 100 && sendPreviewData && !PreviewClient.SENDING){
                new PreviewClientThread(data).start();

                lastSendTime = System.currentTimeMillis();
            }
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            FileUtil fileUtil = new FileUtil(activity);
            String message;
            // The current tilt bucket goes with the data. The toast appears only on success, but
            // the remote is sent a result either way.
            if(fileUtil.savePicture(data, orientation)) {
                Toast.makeText(activity, "照片保存成功", Toast.LENGTH_SHORT).show();
                message = SocketUtil.PICTURE_SUCCESS;
            } else message = SocketUtil.PICTURE_ERROR;
            new MessageClientThread(message).start();
            alertDialog.dismiss();
            // The preview stops after takePicture, so it is restarted here, with any failure
            // ignored. Streaming and the button are then re-enabled.
            try { camera.startPreview(); }catch (Exception e) {}
            sendPreviewData = true;
            shot.setClickable(true);
        }
    };

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {}
    };

    /**
     * The largest area wins, and ties keep the earlier size. An empty list would throw at get(0).
     */
    private Camera.Size getPictureSize(List<Camera.Size> sizes) {
        Camera.Size bestSize = sizes.get(0);
        int largestArea = bestSize.width * bestSize.height;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (area > largestArea) {
                bestSize = s;
                largestArea = area;
            }
        }
        return bestSize;
    }

    /**
     * Only the area is compared, not the aspect ratio. For example, a 1080x1920 surface (2073600)
     * picks 1920x1080 (difference 0) over 1280x720 (difference 1152000).
     */
    private Camera.Size getPreviewSize(List<Camera.Size> sizes, int w, int h){
        Camera.Size bestSize = sizes.get(0);
        int previewArea = w * h;

        int smallestDifference = Math.abs(bestSize.width * bestSize.height - previewArea);
        for(Camera.Size s : sizes){
            int difference = Math.abs(s.width * s.height - previewArea);
            if(difference < smallestDifference){
                bestSize = s;
                smallestDifference = difference;
            }
        }
        return bestSize;
    }

    /**
     * x and y are fractions of the view from 0 to 1, given by a touch or by a remote focus
     * message.
     */
    private void focus(float x, float y){
        if (isCameraOpen) {
            // Any focus run in progress is cancelled before the new areas are set.
            camera.cancelAutoFocus();

            // The focus area is 200 units wide and the metering area is 300 units wide, in the
            // -1000..1000 space.
            Rect focusRect = calculateTapArea(x, y, 1f);
            Rect meteringRect = calculateTapArea(x, y, 1.5f);

            try{
                // Read again, as a smooth zoom changes the camera's zoom without this copy.
                parameters = camera.getParameters();
                // Areas are set only when the camera supports at least one. Each uses weight 600
                // within Camera.Area's 1..1000 range.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<>();
                    focusAreas.add(new Camera.Area(focusRect, 600));
                    parameters.setFocusAreas(focusAreas);
                }

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(meteringRect, 600));
                    parameters.setMeteringAreas(meteringAreas);
                }

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {}
        }
    }

    /**
     * Maps 0..1 to the camera's -1000..1000 space. For example, x=0.5 gives center 0, and a 200
     * area gives left -100. Left and top are clamped so that the whole area stays within
     * -1000..1000.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        float focusAreaSize = 200;

        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int centerX = (int) (x * 2000 - 1000);
        int centerY = (int) (y * 2000 - 1000);
        // For example, x=1.0 gives centerX 1000 and left 900, which is clamped to 800 so the area
        // spans 800..1000.
        int left = clamp(centerX - areaSize / 2, -1000, 1000 - areaSize);
        int top = clamp(centerY - areaSize / 2, -1000, 1000 - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * progress is a percentage of the maximum zoom; for example, max 30 and progress 50 give 15.
     * This uses the parameters cached by the last surfaceChanged or focus, and prefers a smooth
     * zoom when supported.
     */
    private void zoomCamera(int progress) {
        float maxZoom = parameters.getMaxZoom();
        float ratio = (float) progress / 100;
        int zoomValue = (int) (maxZoom * ratio);
        try {
            if (parameters.isSmoothZoomSupported() && isCameraOpen) {
                camera.startSmoothZoom(zoomValue);
            } else if (parameters.isZoomSupported() && isCameraOpen) {
                parameters.setZoom(zoomValue);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {}
    }

    /**
     * While in front, the activity closes as soon as WifiUtil no longer reports a created hotspot.
     */
    public void onWifiStateChanged(){
        if(active){
            if(!wifiUtil.getWifiState().equals(WifiUtil.WIFI_STATE_CREATED)){
                finish();
            }
        }
    }

    public void onMessageReceived(String[] message) {
        // message[0] is the command and later entries are its arguments: one for zoom and two for
        // focus. Number parse errors are caught and the message is dropped.
        if(active && message != null && message.length > 0 && message[0] != null){
            try {
                switch (message[0]){
                    case SocketUtil.PICTURE_REQUEST :
                        // Taken as a tap on the shot button, which is blocked during the capture.
                        onClick(shot);
                        break;
                    case SocketUtil.PREVIEW_ZOOM :
                        if (message.length > 1) zoomCamera(Integer.parseInt(message[1]));
                        break;
                    case SocketUtil.PREVIEW_FOCUS :
                        if (message.length > 2) focus(Float.parseFloat(message[1]), Float.parseFloat(message[2]));
                        break;
                }
            } catch (RuntimeException e) {}
        }
    }

    private void startServerClient() {
        // The server's startServer runs on its own thread, and the preview client is fetched for
        // the frame threads.
        messageServer = MessageServer.getInstance(activity);
        messageServerThread = new MessageServerThread();
        messageServerThread.start();
        previewClient = PreviewClient.getInstance(activity);
    }

    private void stopServerClient() {
        // The server is stopped first, and then its thread is interrupted.
        if(messageServer != null) messageServer.stopServer();
        if(messageServerThread != null) messageServerThread.interrupt();
    }

    class MessageServerThread extends Thread {
        @Override
        public void run() {
            super.run();
            messageServer.startServer();
        }
    }

    /**
     * Carries one frame. The preview width and height are read from the activity's fields when the
     * thread runs.
     */
    class PreviewClientThread extends Thread {
        private byte[] data;

        public PreviewClientThread(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            super.run();
            previewClient.sendPreviewData(data, previewWidth, previewHeight);
        }
    }

    /**
     * Sends one status string through MessageClient off the main thread.
     */
    class MessageClientThread extends Thread {
        private String message;

        public MessageClientThread(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            super.run();
            MessageClient messageClient = MessageClient.getInstance(activity);
            messageClient.sendMessage(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and any other item goes to the superclass.
        boolean flag = false;
        if(item.getItemId() == android.R.id.home){
            this.finish();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }
}
