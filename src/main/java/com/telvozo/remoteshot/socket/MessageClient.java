/*
 * Sends one text message to the connected device's message port, opening a new TCP connection for
 * each call and closing it afterwards. A single shared instance keeps the WifiUtil used to look up
 * the peer address.
 */
package com.telvozo.remoteshot.socket;

import android.content.Context;
import android.util.Log;

import com.telvozo.remoteshot.util.SocketUtil;
import com.telvozo.remoteshot.util.WifiUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public class MessageClient {
    private static MessageClient client;
    private WifiUtil wifiUtil;
    private static final String TAG = "MessageClient";


    private MessageClient(Context context) {
        wifiUtil = WifiUtil.getInstance(context);
    }

    public static MessageClient getInstance(Context context) {
        if (client == null) {
            client = new MessageClient(context);
        }
        return client;
    }

    /**
     * Returns true only after the write, flush and close all succeed. It returns false when no
     * peer IP is known or any IOException occurs. No reply is read.
     */
    public boolean sendMessage(String message) {
        Socket socket = null;
        try {
            String serverIP = wifiUtil.getConnectedDeviceIP();
            if (serverIP != null) {//try send message to server

                socket = new Socket(serverIP, SocketUtil.MESSAGE_SERVER_PORT);
                // No charset is given, so the text is encoded with the platform default charset.
                Writer writer = new OutputStreamWriter(socket.getOutputStream());

                writer.write(message);
                writer.flush();
                // Closing the writer also closes the socket's output stream before the socket
                // itself is closed.
                writer.close();

                socket.close();
                return true;

            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }
}
