package com.telvozo.remoteshot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.socket.MessageClient;
import com.telvozo.remoteshot.socket.MessageServer;
import com.telvozo.remoteshot.socket.PreviewClient;
import com.telvozo.remoteshot.socket.PreviewServer;
import com.telvozo.remoteshot.util.LocalMemoryCache;
import com.telvozo.remoteshot.util.PrefUtil;
import com.telvozo.remoteshot.util.WifiUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Test helpers: a new app's singletons, the hotspot that the remote joins, waiting on threads. */
final class Support {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's singletons keep the Context, Wi-Fi and sockets of the test that made them. */
    static void reset() {
        // Classes and field names pair up by index, so both arrays must change together.
        Class<?>[] classes = {WifiUtil.class, MessageClient.class, PreviewClient.class, MessageServer.class,
                PreviewServer.class, ConnectManager.class, PrefUtil.class, LocalMemoryCache.class};
        String[] fields = {"wifiUtil", "client", "previewClient", "messageServer",
                "previewServer", "connectManager", "prefUtil", "localMemoryCache"};
        for (int i = 0; i < classes.length; i++) ReflectionHelpers.setStaticField(classes[i], fields[i], null);
    }

    /** Starts an activity as the launcher does, up to resumed. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), activity);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi reports a connection to ssid, whose DHCP server (the camera) is this machine. */
    static void joinHotspot(String ssid) throws Exception {
        wifi().setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi()).setConnectionInfo(info);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = 0x0100007f;
        shadowOf(wifi()).setDhcpInfo(dhcpInfo);
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; returning null then keeps a stale message
        // from matching.
        if (dialog == null || !dialog.isShowing()) return null;
        // Expects a dialog with the platform's standard message view, such as an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the message and preview servers listen (a connection with no data is dropped). */
    static void waitForServers() throws Exception {
        for (final int port : new int[]{3120, 3122}) {
            waitFor("the server on " + port, () -> {
                try {
                    // Until the server listens, the connection is refused and the check is tried
                    // again.
                    new Socket("127.0.0.1", port).close();
                    return true;
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        }
    }

    /** Runs the main looper until the condition holds, as other threads post to it. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds, trying every 20 ms.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The main looper does not run on its own in the test; idling runs what other threads
            // posted before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out waiting for " + what);
    }
}
