/*
 * Receives one-shot text messages over TCP and hands each one to ConnectManager on the main
 * thread. startServer binds the message port and then loops on the calling thread, so it blocks
 * until the socket fails. Each accepted connection is read to end of stream, decoded as UTF-8 and
 * closed, and its text is posted through a Handler on the main looper. stopServer closes the
 * listening socket, which makes the pending accept throw and startServer return false.
 */
package com.telvozo.remoteshot.socket;

import android.content.Context;
import android.os.Handler;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.util.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class MessageServer {
    private static MessageServer messageServer;
    private ServerSocket serverSocket;
    private ConnectManager connectManager;
    private Handler handler;

    /**
     * The Handler is tied to the main looper of the context passed to the first getInstance call;
     * contexts passed later are ignored.
     */
    private MessageServer(Context context) {
        connectManager = ConnectManager.getInstance();
        handler = new Handler(context.getMainLooper());
    }

    public static MessageServer getInstance(Context context) {
        if (messageServer == null)
            messageServer = new MessageServer(context);
        return messageServer;
    }

    public boolean startServer() {
        try {
            serverSocket = new ServerSocket(SocketUtil.MESSAGE_SERVER_PORT);

            while (true) {
                //MessageClient writes one message and closes, so a connection is read to its end
                Socket socket = serverSocket.accept();
                InputStream inputStream = socket.getInputStream();
                ByteArrayOutputStream bfos = new ByteArrayOutputStream();

                byte buff[] = new byte[1024];
                int rc;
                // read returns -1 at end of stream, which ends the loop; the bytes are gathered
                // first so that a UTF-8 character split across two 1024-byte reads still decodes
                // whole.
                while ((rc = inputStream.read(buff, 0, 1024)) > 0) {
                    bfos.write(buff, 0, rc);
                }
                final String message = bfos.toString("UTF-8");
                socket.close();

                //the activities answer on their main thread (dialogs, toasts, the camera)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectManager.onMessageReceived(message);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This is the only way out of the accept loop: any failure, including the close done
            // by stopServer, lands here.
            return false;
        }
    }

    public boolean stopServer() {
        try {
            // If startServer never ran, serverSocket is still null, so this call throws and the
            // result is false.
            serverSocket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
