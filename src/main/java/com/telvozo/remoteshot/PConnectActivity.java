/*
 * Joins a Wi-Fi access point whose name and password come from a four-digit code, and switches
 * between a connect form and a connected panel. The connect button checks the code, shows a
 * connecting dialog, asks WifiUtil to join the access point, and starts ConnectThread as a
 * 10-second watchdog. ConnectManager keeps this activity and calls onWifiStateChanged; on a
 * connection, that method closes the dialog, shows the connected panel and clears threadRunning,
 * so the watchdog posts nothing. If the watchdog times out with the flag still set, it posts a
 * message to the main-thread handler, which shows the failure dialog. threadRunning is the state
 * shared between the UI thread and the watchdog.
 */
package com.telvozo.remoteshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.util.TextUtil;
import com.telvozo.remoteshot.util.WifiUtil;

public class PConnectActivity extends AppCompatActivity {

    private PConnectActivity activity;
    private LinearLayout connectArea;//连接界面
    private LinearLayout connectedArea;//已经连接上摄像头界面

    private EditText secretCode;

    private AlertDialog alertDialog;
    /**
     * True between onResume and onPause (and from onCreate); onWifiStateChanged ignores events
     * while it is false.
     */
    private boolean active;
    private WifiUtil wifiUtil;

    private static final int STATE_CONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECT = 2;
    private int state = STATE_DISCONNECT;

    private Thread connectThread;
    /**
     * Cleared on success, cancel, destroy, or by the watchdog after posting its timeout.
     */
    private boolean threadRunning = true;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("连接到摄像头");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_connect_preview);

        activity = this;
        // 实例化Wifi工具
        wifiUtil = WifiUtil.getInstance(getApplicationContext());
        active = true;

        // 保存activity实例,用于onWifiStateChanged方法被调用的时候给activity发送消息
        ConnectManager.getInstance().setPConnectActivity(this);

        // Runs on the main looper so the dialog is created on the UI thread; only a message with
        // arg1 0 and what 1 does anything.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.arg1 == 0) {
                    switch (msg.what) {
                        case 1: // ConnectThread连接超时
                            showDialog(DialogState.CONNECT_FAILED);
                            break;
                    }
                }
            }
        };

        initView();
    }

    private void initView() {
        connectArea = (LinearLayout) findViewById(R.id.connect_area);
        connectedArea = (LinearLayout) findViewById(R.id.connected_area);
        secretCode = (EditText) findViewById(R.id.secret_code);

        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the preview screen once connected.
                startActivity(new Intent(activity, PreviewActivity.class));
            }
        });

        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is shown right away, without waiting for a Wi-Fi state callback.
                wifiUtil.disconnectFromWifiAp();
                showConnectArea();
            }
        });

        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strCode;
                try {
                    strCode = TextUtil.trimAll(secretCode.getText().toString());
                    // This parse only checks that the text is numeric; the result is discarded.
                    // A sign, as in "-123", passes this check but then fails the digit test
                    // below.
                    Integer.parseInt(strCode);
                } catch (Exception e) {
                    Toast.makeText(activity, "请输入正确的连接码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The four-digit check comes after the trim, so spaces around the four digits are
                // accepted.
                if (!strCode.matches("[0-9]{4}")) {
                    Toast.makeText(activity, "请输入正确的连接码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // State and dialog are set before the join request, so the user sees progress at
                // once.
                state = STATE_CONNECTING;
                showDialog(DialogState.CONNECTING);

                // 连接到Wifi热点
                wifiUtil.connectToWifiAp(true, TextUtil.apName(strCode), TextUtil.apPassword(strCode));

                // 启动线程监视是否连接成功
                threadRunning = true;
                connectThread = new ConnectThread();
                connectThread.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;

        // 判断wifi状态
        if (wifiUtil.getWifiState().equals(WifiUtil.WIFI_STATE_CONNECTED)) {
            state = STATE_CONNECTED;
            showConnectedArea();

        } else {
            state = STATE_DISCONNECT;
            showConnectArea();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The watcher ends with the screen, so no timeout dialog is posted to a destroyed window.
        threadRunning = false;
        if (connectThread != null) connectThread.interrupt();
    }

    private void showConnectArea() {
        connectedArea.setVisibility(View.GONE);
        connectArea.setVisibility(View.VISIBLE);
    }

    private void showConnectedArea() {
        connectArea.setVisibility(View.GONE);
        connectedArea.setVisibility(View.VISIBLE);
    }

    enum DialogState {
        CONNECTING,
        CONNECT_FAILED
    }

    // 对话弹窗显示
    private void showDialog(DialogState state) {
        // Any open dialog is closed first, so at most one is visible at a time.
        hideDialog();
        switch (state) {
            case CONNECTING:
                alertDialog = new AlertDialog.Builder(this)
                        .setMessage("正在连接中")
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel clears threadRunning before the interrupt, so the
                                // watchdog leaves without posting a timeout.
                                activity.state = PConnectActivity.STATE_DISCONNECT;
                                if (connectThread != null && connectThread.isAlive()) {
                                    threadRunning = false;
                                    connectThread.interrupt();
                                    connectThread = null;
                                }
                                alertDialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
                break;

            case CONNECT_FAILED:
                String message = "无法连接到摄像头, 请检查另一台手机是否已经开启热点, " +
                        "如果热点已经开启, 请检查是否输入了正确的连接码";
                alertDialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .create();
                alertDialog.show();
                break;
        }
    }

    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void onWifiStateChanged() {
        if (active) {
            // 判断wifi状态
            if (wifiUtil.getWifiState().equals(WifiUtil.WIFI_STATE_CONNECTED)) {
                state = STATE_CONNECTED;
                hideDialog(); // 先关闭可能还存在的对话框
                showConnectedArea();
                // Stops the watchdog from reporting a timeout after success.
                threadRunning = false;
            } else {
                // A state other than connected shows the form but keeps the dialog and watchdog,
                // so an attempt in progress runs on until it connects or times out.
                showConnectArea();
            }
        }
        
    }

    // 监视连接是否成功,超时后通知handler
    class ConnectThread extends Thread {
        @Override
        public void run() {
            super.run();

            // 检查10秒
            int interval = 0;
            // interval goes 0..9, giving ten one-second sleeps, about 10 s; the flag is checked
            // after each sleep, so success ends the thread within about a second.
            while (interval++ < 10) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the loop early. The cancel button clears threadRunning
                    // before the interrupt, so no timeout is posted.
                    break;
                }
                if (!threadRunning) {
                    break;
                }
            }

            // Posts only if nothing cleared the flag during the wait, i.e. a real timeout.
            if (threadRunning) {
                Message message = handler.obtainMessage();
                message.what = 1;
                message.arg1 = 0;
                handler.sendMessage(message);
                // Cleared after posting so the flag reads as idle until the next connect sets it.
                threadRunning = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connect_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        // The home arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

}
