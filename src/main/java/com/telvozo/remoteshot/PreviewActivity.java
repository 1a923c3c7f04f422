/*
 * A remote-control screen that shows a live preview from encoded image frames and sends focus,
 * zoom and picture commands over sockets. onResume starts a MessageServer and a PreviewServer on
 * their own threads, and onPause stops them. Status strings come back through onMessageReceived
 * and frames through onPreviewDataReceived. Each command runs on a fresh MessageClientThread that
 * posts its outcome as a state code to a main-looper Handler, which turns codes into dialogs.
 * Frames are decoded and drawn one at a time on a single-thread executor, which scales and, if
 * needed, rotates them to fill the TextureView.
 */
package com.telvozo.remoteshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.socket.MessageClient;
import com.telvozo.remoteshot.socket.MessageServer;
import com.telvozo.remoteshot.socket.PreviewServer;
import com.telvozo.remoteshot.util.SocketUtil;
import com.telvozo.remoteshot.util.WifiUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static and reassigned on every onCreate, so worker threads of any instance post to the
     * handler of the most recently created activity.
     */
    private static Handler handler;

    /**
     * Used as Message.what. For REQUEST_PICTURE, ZOOM_PREVIEW and FOCUS_PREVIEW, arg1 carries the
     * send result, with 1 meaning sent.
     */
    private static final int STATE_REQUEST_PICTURE = 1;
    private static final int STATE_TAKING_PICTURE = 2;
    private static final int STATE_PICTURE_SUCCESS = 3;
    private static final int STATE_PICTURE_ERROR = 4;
    private static final int STATE_ZOOM_PREVIEW = 5;
    private static final int STATE_FOCUS_PREVIEW = 6;

    private boolean active;
    private MessageServerThread messageServerThread;
    private MessageServer messageServer;

    private PreviewServerThread previewServerThread;
    private PreviewServer previewServer;
    private TextureView textureView;
    private ImageView focus;

    /**
     * Zero means not yet measured; PreviewRunnable fills these from the TextureView on the first
     * frame it handles.
     */
    private float previewWidth = 0;
    private float previewHeight = 0;
    /**
     * Zero means not yet computed from a decoded frame; once set, they stay fixed for the life of
     * the activity.
     */
    private float scaleX = 0;
    private float scaleY = 0;

    private ConnectManager connectManager = ConnectManager.getInstance();
    private AlertDialog dialog;

    /**
     * Zero means the focus icon has not been measured yet; see focusAnimation.
     */
    private float offsetX = 0;
    private float offsetY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("遥控器");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_preview);
        initView();
        connectManager.setPreviewActivity(this);

        // Bound to the main looper, so dialogs requested from socket and client threads are built
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {

            private WeakReference<PreviewActivity> reference = new WeakReference<>(PreviewActivity.this);

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PreviewActivity activity = reference.get();
                if (activity == null) {
                    return;
                }
                // Any dialog still open is dismissed first, so at most one status dialog is shown,
                // even for codes that then show nothing.
                if (dialog != null) {
                    dialog.dismiss();
                }
                switch (msg.what) {
                    case STATE_REQUEST_PICTURE:
                        if (msg.arg1 == 1) {
                            dialog = new AlertDialog.Builder(activity)
                                    .setMessage(R.string.commendSentSuccess)
                                    .setPositiveButton("确定", null)
                                    .show();
                        } else {
                            dialog = new AlertDialog.Builder(activity)
                                    .setMessage(R.string.commendSentFailed)
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                    case STATE_TAKING_PICTURE:
                        // No button: this dialog stays until the next state message dismisses it.
                        dialog = new AlertDialog.Builder(activity)
                                .setMessage(R.string.takingPicture)
                                .show();
                        break;
                    case STATE_PICTURE_SUCCESS:
                        dialog = new AlertDialog.Builder(activity)
                                .setMessage(R.string.pictureTokenSuccess)
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case STATE_PICTURE_ERROR:
                        dialog = new AlertDialog.Builder(activity)
                                .setMessage(R.string.pictureTokenError)
                                .setPositiveButton("确定", null)
                                .show();
                        break;
                    case STATE_ZOOM_PREVIEW:
                        // A successful zoom or focus send shows no dialog; only a failure does.
                        if (msg.arg1 != 1) {
                            dialog = new AlertDialog.Builder(activity)
                                    .setMessage(R.string.commendSentFailed)
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                    case STATE_FOCUS_PREVIEW:
                        if (msg.arg1 != 1) {
                            dialog = new AlertDialog.Builder(activity)
                                    .setMessage(R.string.commendSentFailed)
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                }
            }
        };
    }

    private void initView() {
        textureView = (TextureView) findViewById(R.id.surface_view);
        focus = (ImageView) findViewById(R.id.focus);

        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Coordinates are sent as fractions of the preview size, e.g. a touch at x=540 on
                // a 1080-wide view sends 0.5, so the peer can map them to its own resolution.
                String message = SocketUtil.PREVIEW_FOCUS + " " + event.getX() / previewWidth + " " + event.getY() / previewHeight;
                focusAnimation(event.getX(), event.getY());
                new MessageClientThread(message, STATE_FOCUS_PREVIEW).start();
                return false;
            }
        });

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the user lets go of the bar, as the raw integer progress, so
                // dragging produces one command rather than one per step.
                String message = SocketUtil.PREVIEW_ZOOM + " " + seekBar.getProgress();
                new MessageClientThread(message, STATE_ZOOM_PREVIEW).start();
            }
        });

        findViewById(R.id.preview_shot).setOnClickListener(this);
        findViewById(R.id.preview_cancel).setOnClickListener(this);
    }

    private void focusAnimation(float x, float y) {

        // Measured lazily, because the icon has no size before layout; if its width is still 0,
        // measuring is retried on the next touch.
        if (offsetX == 0) {
            offsetX = focus.getWidth() / 2;
            offsetY = focus.getHeight();
        }

        // Half the width and the full height as offsets put the icon's bottom centre at the touch
        // point, e.g. a 80x100 icon touched at (500, 600) is placed at (460, 500).
        focus.setX(x - offsetX);
        focus.setY(y - offsetY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gates onWifiStateChanged, so the disconnect dialog appears only while the screen is in
        // the foreground.
        active = true;
        startServerClient();
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        stopServerClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the frame executor from accepting new draws; a frame already submitted may still
        // run.
        executor.shutdown();
    }

    private void startServerClient() {
        messageServer = MessageServer.getInstance(this);
        previewServer = PreviewServer.getInstance();
        messageServerThread = new MessageServerThread();
        messageServerThread.start();
        previewServerThread = new PreviewServerThread();
        previewServerThread.start();
    }

    private void stopServerClient() {
        // messageServer and previewServer are taken in startServerClient, so they are set even
        // when onPause comes before the server threads have run.
        messageServer.stopServer();
        messageServerThread.interrupt();
        previewServer.stopServer();
        previewServerThread.interrupt();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_shot:
                // Stays open until the client thread's result reaches the handler, which dismisses
                // it.
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.sendingCommend)
                        .show();
                new MessageClientThread(SocketUtil.PICTURE_REQUEST, STATE_REQUEST_PICTURE).start();
                break;
            case R.id.preview_cancel:
                finish();
                break;
        }
    }

    public void onMessageReceived(String[] message) {

        // Only the first element is inspected and must exist; strings that match none of the three
        // cases are ignored.
        switch (message[0]) {
            case SocketUtil.PICTURE_TAKING:
                // Routed through the handler because this may be called off the UI thread.
                Message msg = new Message();
                msg.what = STATE_TAKING_PICTURE;
                handler.sendMessage(msg);
                break;

            case SocketUtil.PICTURE_SUCCESS:
                Message successMsg = new Message();
                successMsg.what = STATE_PICTURE_SUCCESS;
                handler.sendMessage(successMsg);
                break;

            case SocketUtil.PICTURE_ERROR:
                Message errorMsg = new Message();
                errorMsg.what = STATE_PICTURE_ERROR;
                handler.sendMessage(errorMsg);
                break;

        }
    }

    /**
     * True while PreviewRunnable is running; together with a non-null canvas it marks a frame as
     * in progress.
     */
    private boolean isDrawing = false;

    public void onPreviewDataReceived(byte[] data) {
        // Frames that arrive while one is still being drawn are dropped rather than queued, so the
        // display never falls behind the stream.
        if (!isDrawing && canvas == null) {
            previewRunnable.setData(data);
            executor.execute(previewRunnable);
        }
    }

    /**
     * One shared instance: setData overwrites its buffer, which is why a new frame is only handed
     * over when no draw is running.
     */
    private PreviewRunnable previewRunnable = new PreviewRunnable();
    private Canvas canvas = null;
    private Matrix matrix = null;
    private Bitmap bitmap = null;
    private boolean needRotate = true;

    /**
     * Decodes one compressed frame, fits it to the TextureView and posts it; runs on the executor,
     * never on the UI thread.
     */
    class PreviewRunnable implements Runnable {

        private byte[] data;

        public void setData(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            isDrawing = true;
            if (previewWidth == 0 || previewHeight == 0) {
                previewWidth = textureView.getWidth();
                previewHeight = textureView.getHeight();
            }
            try {
                // Returns null for bytes that are not a decodable image; that frame is skipped and
                // the finally block still clears isDrawing.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    Log.e("PreviewActivity", "bitmap == null");
                    return;
                }
                // The scale is computed once from the first decoded frame after layout, and the
                // matrix is then built anew. A later frame with another size or orientation is
                // drawn with this stale scale.
                if (scaleX == 0 || scaleY == 0) {
                    matrix = null;
                    long bitmapWidth = bitmap.getWidth();
                    long bitmapHeight = bitmap.getHeight();
                    // Example: a 640x480 frame on a 1080x1920 view is landscape, so it is rotated
                    // with scaleX = 1920/640 = 3 and scaleY = 1080/480 = 2.25. A 480x640 frame is
                    // drawn upright with scaleX = 2.25 and scaleY = 3.
                    if (bitmapWidth < bitmapHeight) {
                        // 图像旋转了
                        needRotate = false;
                        scaleX = previewWidth / bitmapWidth;
                        scaleY = previewHeight / bitmapHeight;
                    } else {
                        needRotate = true;
                        scaleX = previewHeight / bitmapWidth;
                        scaleY = previewWidth / bitmapHeight;
                    }
                }
                // The matrix is built once and reused for every frame. Order matters: scale, then
                // rotate 90 about the origin, which moves the image to negative x, then shift
                // right by the view width to bring it back into view. A portrait frame is only
                // scaled.
                if (matrix == null) {
                    // With the 640x480 example, scaling gives 1920x1080; rotating 90 places it at
                    // x from -1080 to 0; shifting by 1080 puts it at 0 to 1080, filling the view.
                    matrix = new Matrix();
                    matrix.reset();
                    matrix.setScale(scaleX, scaleY);  // 放大
                    if (needRotate) {
                        matrix.postRotate(90); // 旋转
                        matrix.postTranslate(previewWidth, 0);  // 移动
                    }
                }
                // Locks the TextureView's surface for drawing; the matching unlockCanvasAndPost in
                // finally shows the frame and frees the lock.
                canvas = textureView.lockCanvas();
                canvas.drawBitmap(bitmap, matrix, null);
            } catch (Exception e) {
                if (canvas != null) {
                    textureView.unlockCanvasAndPost(canvas);
                    canvas = null;
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                isDrawing = false;
            } finally {
                if (canvas != null) {
                    textureView.unlockCanvasAndPost(canvas);
                    // Cleared after posting so onPreviewDataReceived accepts the next frame.
                    canvas = null;
                }
                if (bitmap != null) {
                    // A new bitmap is decoded for each frame, so each one is recycled once it has
                    // been drawn.
                    bitmap.recycle();
                }
                isDrawing = false;
            }
        }
    }

    /**
     * A single thread keeps draws strictly sequential, so the canvas and bitmap fields are never
     * used by two frames at once.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onWifiStateChanged() {
        if (active) {
            WifiUtil wifiUtil = WifiUtil.getInstance(getApplicationContext());
            // Only a state other than connected triggers the dialog. It is built directly rather
            // than through the handler, so this needs to be called on the UI thread.
            if (!wifiUtil.getWifiState().equals(WifiUtil.WIFI_STATE_CONNECTED)) {
                new AlertDialog.Builder(this)
                        .setMessage("遥控器已断开和摄像头的连接, 请检查摄像头是否关闭了热点")
                        .setPositiveButton("确定", null)
                        .show();
            }
        }
    }

    /**
     * Runs startServer off the UI thread; stopServerClient ends it with stopServer and then
     * interrupts this thread.
     */
    class PreviewServerThread extends Thread {
        @Override
        public void run() {
            previewServer = PreviewServer.getInstance();
            previewServer.startServer();
        }
    }

    /**
     * Re-fetches the MessageServer instance bound to this activity before starting it on this
     * thread.
     */
    class MessageServerThread extends Thread {
        @Override
        public void run() {
            super.run();
            messageServer = MessageServer.getInstance(PreviewActivity.this);
            messageServer.startServer();
        }
    }

    /**
     * A short-lived thread per command: sends one string and reports the outcome to the handler
     * under the given state code.
     */
    class MessageClientThread extends Thread {

        private String message;
        private int type;

        public MessageClientThread(String message, int type) {
            this.message = message;
            this.type = type;
        }

        @Override
        public void run() {
            super.run();
            MessageClient client = MessageClient.getInstance(PreviewActivity.this);
            boolean result = client.sendMessage(message);
            Message msg = new Message();
            // The boolean send result becomes arg1, 1 or 0, which the handler's cases test against
            // 1.
            msg.arg1 = result ? 1 : 0;
            msg.what = type;
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes this screen; any other item goes to the default
        // handling.
        if (id == android.R.id.home) {
            finish();
        } else {
            isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }
}
