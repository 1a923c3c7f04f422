/*
 * Connects the network code to whichever screens are currently registered, through one shared
 * instance that getInstance creates on first use. Each screen registers itself through its setter.
 * After that, incoming text messages, preview frames and Wi-Fi changes are passed to every
 * registered screen that handles that kind of event. A slot that is null is skipped.
 */
package com.telvozo.remoteshot.service;

import android.content.Intent;

import com.telvozo.remoteshot.CConnectActivity;
import com.telvozo.remoteshot.CameraActivity;
import com.telvozo.remoteshot.PConnectActivity;
import com.telvozo.remoteshot.PreviewActivity;

/**
 * This class is main controller of service
 *
 * Managing Activities change and UI update
 * Message received handler
 */
public class ConnectManager {

    private static ConnectManager connectManager;

    private PConnectActivity pConnectActivity;
    private CConnectActivity cConnectActivity;
    private CameraActivity cameraActivity;
    private PreviewActivity previewActivity;

    public static ConnectManager getInstance() {
        if (connectManager == null)
            connectManager = new ConnectManager();

        return connectManager;
    }


    public void setCConnectActivity(CConnectActivity activity) {
        cConnectActivity = activity;
    }

    public void setPConnectActivity(PConnectActivity activity) {
        pConnectActivity = activity;
    }

    public void setPreviewActivity(PreviewActivity activity) {
        previewActivity = activity;
    }

    public void setCameraActivity(CameraActivity activity) {
        cameraActivity = activity;
    }

    /**
     * The message is split on single spaces, so "shot 3" arrives as ["shot", "3"], and two spaces
     * in a row produce an empty token. Each listener gets its own array.
     */
    public void onMessageReceived(String message) {
        if (cameraActivity != null)
            cameraActivity.onMessageReceived(message.split(" "));
        if (previewActivity != null)
            previewActivity.onMessageReceived(message.split(" "));
    }

    public void onPreviewDataReceived(byte[] data) {
        if(previewActivity != null)
            previewActivity.onPreviewDataReceived(data);
    }

    /**
     * Only the CConnect screen receives the broadcast intent itself. The other three are just told
     * that a change happened.
     */
    public void onWifiStateChanged(Intent intent) {
        if (cConnectActivity != null)
            cConnectActivity.onWifiStateChanged(intent);

        if (pConnectActivity != null)
            pConnectActivity.onWifiStateChanged();

        if (cameraActivity != null)
            cameraActivity.onWifiStateChanged();

        if (previewActivity != null)
            previewActivity.onWifiStateChanged();
    }


}
