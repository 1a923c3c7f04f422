/*
 * Turns this phone into the camera end by switching on a Wi-Fi hotspot whose name and password are
 * derived through TextUtil from the stored secret code, then showing that code. A local state of
 * WAITE, CREATING or CREATED decides which of the create, progress and done areas is shown.
 * onResume sets the state from WifiUtil's real hotspot state, and the create button moves it to
 * CREATING. onWifiStateChanged, a public entry point that takes a hotspot-state intent, moves the
 * state on from there. The open button starts CameraActivity, asking first when no client IP is
 * known.
 */
package com.telvozo.remoteshot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.util.PrefUtil;
import com.telvozo.remoteshot.util.TextUtil;
import com.telvozo.remoteshot.util.WifiUtil;

@SuppressWarnings("deprecation")
public class CConnectActivity extends AppCompatActivity{

    /**
     * Kept so the anonymous listeners can pass this activity as the Context of their Intents.
     */
    private CConnectActivity activity;

    private LinearLayout createArea, doneArea, progressArea;
    private Button create;
    private TextView secretCode;

    private static final int STATE_CREATED = 0;
    private static final int STATE_CREATING = 1;
    private static final int STATE_WAITE = 2;

    private WifiUtil wifiUtil;
    private PrefUtil prefUtil;

    /**
     * Set in onCreate and onResume and cleared in onPause, so hotspot intents are ignored while
     * the screen is not in front.
     */
    private boolean active;

    //先检查之前是否有热点存在, 如果存在, 则直接进入 '关闭热点' 界面, 状态为 '状态_已创建'.
    //如果不存在热点, 则进入 '创建热点' 界面, 状态为 '状态_等待', 用户点击 '创建' 按钮, 此时为 '状态_正在创建'.

    private int state = STATE_WAITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("初始化摄像头");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_connect_camera);

        activity = this;
        wifiUtil = WifiUtil.getInstance(getApplicationContext());
        prefUtil = PrefUtil.getInstance(getApplicationContext());

        active = true;

        ConnectManager.getInstance().setCConnectActivity(this);

        initView();
    }

    private void initView() {
        doneArea = (LinearLayout) findViewById(R.id.done_area);
        createArea = (LinearLayout) findViewById(R.id.create_area);
        progressArea = (LinearLayout) findViewById(R.id.progress_area);
        secretCode = (TextView) findViewById(R.id.secret_code);
        create = (Button) findViewById(R.id.create);

        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null client IP counts as no remote being connected. The dialog still lets the
                // user open the camera, and cancel does nothing.
                if (wifiUtil.getClientIp() == null) {
                    new AlertDialog.Builder(CConnectActivity.this)
                            .setMessage("遥控器未连接到摄像头, 是否立即进入摄像头")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(activity, CameraActivity.class));
                                }
                            })
                            .setNegativeButton(R.string.cancel, null).show();
                } else startActivity(new Intent(activity, CameraActivity.class));
            }
        });

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button both starts creation and cancels it. A second tap while CREATING
                // turns the hotspot off, though it is not reported created yet, and returns to
                // WAITE.
                if (state != STATE_CREATING) {
                    state = STATE_CREATING;
                    // The state is changed before showCreateArea so that it shows the progress
                    // area and labels the button as cancel.
                    showCreateArea();
                    createWifiAp();
                } else {
                    progressArea.setVisibility(View.GONE);
                    // WifiUtil is called directly because disableWifiAp would skip the call while
                    // the hotspot is not yet reported as created.
                    wifiUtil.disableWifiAp();
                    create.setText(R.string.connect_c_create);
                    state = STATE_WAITE;
                }
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disableWifiAp only acts when WifiUtil reports a created hotspot. The create area
                // is shown at once, and any later disabling intent redraws it again.
                disableWifiAp();
                showCreateArea();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // A hotspot already running when the screen returns opens straight on the done area.
        if (wifiUtil.getWifiState().equals(WifiUtil.WIFI_STATE_CREATED)) {
            state = STATE_CREATED;
            showDoneArea();
        } else {
            state = STATE_WAITE;
            showCreateArea();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    private void showCreateArea(){
        doneArea.setVisibility(View.GONE);
        // Only CREATING shows the progress area and the cancel label. WAITE and CREATED both show
        // the create label.
        if(state == STATE_CREATING){
            progressArea.setVisibility(View.VISIBLE);
            create.setText(R.string.cancel);
        } else {
            progressArea.setVisibility(View.GONE);
            create.setText(R.string.connect_c_create);
        }
        createArea.setVisibility(View.VISIBLE);
    }

    private void showDoneArea() {
        createArea.setVisibility(View.GONE);
        // This is the same stored code from which createWifiAp derives the hotspot name and
        // password.
        secretCode.setText("连接码 : " + prefUtil.getSecretCode());
        doneArea.setVisibility(View.VISIBLE);
    }

    private void createWifiAp() {
        state = STATE_CREATING;
        String code = prefUtil.getSecretCode();
        wifiUtil.enableWifiAp(true, TextUtil.apName(code), TextUtil.apPassword(code));
    }

    private void disableWifiAp() {
        if(wifiUtil.getWifiState().equals(WifiUtil.WIFI_STATE_CREATED)) wifiUtil.disableWifiAp();
    }

    public void onWifiStateChanged(Intent intent){
        if(active){
            // A missing extra gives -1, which matches no case, so the intent changes nothing.
            int wifistate = intent.getIntExtra("wifi_state", -1);
            // hotspot states: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed
            switch (wifistate){
                // Disabling and disabled only redraw and leave the state as it is, so
                // showCreateArea still picks its layout from the current state.
                case 10 :
                    showCreateArea();
                    break;
                case 11 :
                    showCreateArea();
                    break;
                case 12 :
                    state = STATE_CREATING;
                    showCreateArea();
                    break;
                case 13 :
                    state = STATE_CREATED;
                    showDoneArea();
                    break;
                case 14 :
                    // The state returns to WAITE before the redraw so the button reads create
                    // again rather than cancel.
                    state = STATE_WAITE;
                    Toast.makeText(this, "热点创建失败", Toast.LENGTH_SHORT).show();
                    showCreateArea();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connect_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and any other item goes to the superclass.
        boolean flag = false;
        int itemId = item.getItemId();
        if(itemId == android.R.id.home){
            finish();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }
}
