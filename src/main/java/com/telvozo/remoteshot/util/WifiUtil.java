/*
 * A singleton wrapper around WifiManager that puts the phone in one of two roles: host of a Wi-Fi
 * hotspot, or client joined to a network whose SSID starts with "RS". Hotspot control goes through
 * reflection on hidden WifiManager methods. The last configuration built is kept in a field, so a
 * later disableWifiAp reuses it. A WifiLock is taken when joining and released when leaving.
 * getWifiState classifies the role by that "RS" prefix. getConnectedDeviceIP uses the role to pick
 * the peer's address, from DHCP info as a client or from the kernel ARP table as a host.
 */
package com.telvozo.remoteshot.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;

public class WifiUtil {

    //表示手机未配置为客户端或主机端
    public static final String WIFI_STATE_OFFLINE = "wifi_state_offline";
    //表示手机配置为主机端
    public static final String WIFI_STATE_CREATED = "wifi_state_created";
    //表示手机配置为客户端
    public static final String WIFI_STATE_CONNECTED = "wifi_state_connected";

    //WifiLock的名称
    private static final String WIFI_LOCK_NAME = "remote_shot_wifi_lock";

    //单例对象
    private static WifiUtil wifiUtil;
    //Wifi管理器
    private WifiManager wifiManager;
    //Context
    private static Context context;
    //WifiConfiguration对象
    private WifiConfiguration wifiConfiguration;
    //WifiLock对象
    private WifiManager.WifiLock wifiLock;

    private WifiUtil() {
        // The manager is fetched once, from whatever context was stored before the first
        // construction. Later getInstance calls replace the static context, but the manager
        // obtained here is kept.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /*
    * 获取WifiUtil单例对象
    * */
    public static WifiUtil getInstance(Context context) {
        WifiUtil.context = context;

        // Created on the first call only, and every later call returns the same instance.
        if (wifiUtil == null)
            wifiUtil = new WifiUtil();

        return wifiUtil;
    }

    /*
    * 连接指定wifi热点
    * */
    public boolean connectToWifiAp(boolean hasPassword, String apName, String apPassword) {
        // A running hotspot is turned off before joining as a client, and the Wi-Fi radio is
        // switched on if needed.
        if (isWifiApEnabled())
            disableWifiAp();

        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);

        try {
            // Blocks the calling thread for half a second between enabling Wi-Fi and
            // reconfiguring. An interruption is only logged.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        wifiManager.disconnect();

        // Releasing first means a lock held from an earlier call is let go before the field is
        // overwritten with a new lock.
        releaseWifiLock();
        acquireWifiLock();

        // Removes saved "RS" profiles so that repeated calls do not pile up duplicate entries for
        // the same hotspot.
        clearWifiConfiguration();

        wifiConfiguration = new WifiConfiguration();

        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();

        // On the client path, the SSID and passphrase are wrapped in double quotes, as
        // WifiConfiguration expects for plain ASCII values.
        wifiConfiguration.SSID = "\"" + apName + "\"";

        // With a password, the network is WPA/WPA2-PSK with TKIP and CCMP allowed. Without one, it
        // is set up with key management NONE and an empty key slot.
        if (hasPassword) {
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.preSharedKey = "\"" + apPassword + "\"";
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        } else {
            wifiConfiguration.wepKeys[0] = "";
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.wepTxKeyIndex = 0;
        }

        // addNetwork returns -1 if the profile is rejected. Passing true to enableNetwork disables
        // the other saved networks so the device moves to this one.
        int netId = wifiManager.addNetwork(wifiConfiguration);

        // True only means the request was accepted, not that the link is up. getWifiState
        // additionally requires an assigned IP address.
        return wifiManager.enableNetwork(netId, true);
    }

    /*
    * 创建指定名称且是否需要密码的wifi热点
    * */
    public boolean enableWifiAp(boolean hasPassword, String apName, String apPassword) {
        // Client Wi-Fi is switched off before starting the hotspot, and the result of that call is
        // ignored.
        wifiManager.setWifiEnabled(false);

        boolean result = false;

        try {
            // Kept in the field so that disableWifiAp can pass the same configuration when turning
            // the hotspot off.
            wifiConfiguration = new WifiConfiguration();

            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedGroupCiphers.clear();
            wifiConfiguration.allowedKeyManagement.clear();
            wifiConfiguration.allowedPairwiseCiphers.clear();
            wifiConfiguration.allowedProtocols.clear();

            // Unlike connectToWifiAp, the hotspot SSID and key are stored without surrounding
            // quotes.
            wifiConfiguration.SSID = apName;

            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            if (hasPassword) {
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.preSharedKey = apPassword;
            } else {
                wifiConfiguration.wepKeys[0] = "";
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.wepTxKeyIndex = 0;
            }

            // setWifiApEnabled is not public SDK API, so it is looked up by reflection. A missing
            // method or any invocation error is printed, and the method returns false.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            result = (boolean) method.invoke(wifiManager, wifiConfiguration, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
    * 关闭wifi热点
    * */
    public boolean disableWifiAp() {
        boolean result = false;

        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Passes the configuration from the last enableWifiAp call on this instance, which is
            // null if that method never ran.
            result = (boolean) method.invoke(wifiManager, wifiConfiguration, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
    * 取消连接wifi热点
    * */
    public boolean disconnectFromWifiAp() {
        releaseWifiLock();

        // The network id is read before disconnecting and turning Wi-Fi off, and that saved
        // profile is then removed. If nothing was connected the id is -1, and removal reports
        // false.
        int netId = wifiManager.getConnectionInfo().getNetworkId();
        wifiManager.disconnect();
        wifiManager.setWifiEnabled(false);

        return wifiManager.removeNetwork(netId);
    }

    /*
    * 清除wifi配置
    * */
    public void clearWifiConfiguration() {
        // getConfiguredNetworks can return null, and only SSIDs starting with "RS" after stripping
        // quotes are removed. Any exception during removal is swallowed, so clearing is best
        // effort.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        if (configurations != null) {
            try {
                for (WifiConfiguration configuration : configurations)
                    if (configuration.SSID != null && configuration.SSID.replace("\"", "").startsWith("RS"))
                        wifiManager.removeNetwork(configuration.networkId);
            } catch (Exception e) {

            }
        }
    }

    /*
    * 获取手机当前WIFI状态
    * */
    public String getWifiState() {
        // Client status is checked first: Wi-Fi must be on, the SSID must start with "RS" after
        // quotes are removed, and the IP must be nonzero. For example, an "RS" SSID that still has
        // IP 0 falls through to the hotspot check, and otherwise to offline.
        if (wifiManager.isWifiEnabled()
                && wifiManager.getConnectionInfo() != null
                && wifiManager.getConnectionInfo().getSSID() != null
                && wifiManager.getConnectionInfo().getSSID().replace("\"", "").startsWith("RS")
                && wifiManager.getConnectionInfo().getIpAddress() != 0)
            return WIFI_STATE_CONNECTED;
        else if (isWifiApEnabled() && getWifiApConfiguration() != null && getWifiApConfiguration().SSID.replace("\"", "").startsWith("RS"))
            return WIFI_STATE_CREATED;
        else
            return WIFI_STATE_OFFLINE;
    }

    /*
    * 判断是否创建wifi热点
    * */
    public boolean isWifiApEnabled() {
        boolean result = false;

        try {
            // The hidden method is reached by reflection, and any failure is silently treated as
            // the hotspot being off.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            result = (boolean) method.invoke(wifiManager);
        } catch (Exception e) {

        }

        return result;
    }

    /*
    * 获取wifi热点的WifiConfiguration对象
    * */
    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration result = null;

        try {
            // Returns null when reflection fails, which getWifiState treats as not hosting.
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            result = (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
    * 获取服务端IP地址（连接wifi热点后调用）
    * */
    public String getServerIp() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // On a joined hotspot, the DHCP server address is the host phone. Formatter turns the
        // packed int into dotted notation.
        return Formatter.formatIpAddress(dhcpInfo.serverAddress);
    }

    /*
    * 获取客户端IP地址（创建wifi热点后调用）
    * */
    public String getClientIp() {
        String ip = null;

        // ARP表记录了连接到当前设备的所有设备的记录，取第一条有效记录
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String record;

            // The header line of the ARP table starts with "IP", so it is skipped. The first
            // column of the first row with at least four fields is returned. The result is null if
            // no such row exists or the file cannot be read.
            while ((record = br.readLine()) != null) {
                String[] strings = record.split(" +");

                if ((strings.length >= 4) && (!strings[0].equals("IP"))) {
                    ip = strings[0];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    /*
    * 获取当前连接设备的IP地址
    * */
    public String getConnectedDeviceIP() {
        String result = null;

        // Returns null when offline. Otherwise it returns the host's address when acting as a
        // client, or the first ARP entry when hosting.
        switch (getWifiState()) {
            case WifiUtil.WIFI_STATE_CONNECTED:
                result = wifiUtil.getServerIp();
                break;
            case WifiUtil.WIFI_STATE_CREATED:
                result = wifiUtil.getClientIp();
                break;
        }

        return result;
    }

    //获取WifiLock（连接wifi热点时调用）
    public void acquireWifiLock() {
        // Each call creates a new lock, so releaseWifiLock must run first, or the previous lock is
        // lost while still held.
        wifiLock = wifiManager.createWifiLock(WIFI_LOCK_NAME);
        wifiLock.acquire();
    }

    //释放WifiLock
    public void releaseWifiLock() {
        // The isHeld check makes repeated calls, or a call before any acquire, do nothing.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

}
