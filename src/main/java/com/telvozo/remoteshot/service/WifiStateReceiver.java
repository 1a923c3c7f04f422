/*
 * Passes every broadcast it receives, unchanged, to the shared ConnectManager, which sends the
 * Wi-Fi change on to the registered screens.
 */
package com.telvozo.remoteshot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiStateReceiver extends BroadcastReceiver {
    public WifiStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectManager.getInstance().onWifiStateChanged(intent);
    }
}
