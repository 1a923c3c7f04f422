/*
 * Receives preview frames. It listens on the preview port with a backlog of 1 and treats each
 * accepted connection as one frame, which it reads until the peer closes. The bytes go to
 * ConnectManager.onPreviewDataReceived. Connections are handled one after another on the calling
 * thread. startServer blocks that thread for good and returns only when an exception ends the
 * loop, for example after stopServer closes the socket.
 */
package com.telvozo.remoteshot.socket;

import com.telvozo.remoteshot.service.ConnectManager;
import com.telvozo.remoteshot.util.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PreviewServer {
    private static PreviewServer previewServer;
    private ServerSocket serverSocket;
    private ConnectManager connectManager;

    private PreviewServer() {
        connectManager = ConnectManager.getInstance();
    }

    public static PreviewServer getInstance() {
        if (previewServer == null)
            previewServer = new PreviewServer();
        return previewServer;
    }


    /**
     * This method never returns true. Its only exit is the catch block, which returns false.
     */
    public boolean startServer() {
        try {

            serverSocket = new ServerSocket(SocketUtil.PREVIEW_SERVER_PORT, 1);

            while (true) {

                //receive data from client
                Socket socket = serverSocket.accept();
                InputStream inputStream = socket.getInputStream();

                ByteArrayOutputStream bfos = new ByteArrayOutputStream();

                //in case the data is too long
                byte buff[] = new byte[1024];
                int rc = 0;
                // read returns -1 at end of stream, which ends the loop. Data is copied in chunks
                // of up to 1024 bytes, so a 50000-byte frame takes at least 49 reads.
                while ((rc = inputStream.read(buff, 0, 1024)) > 0) {
                    bfos.write(buff, 0, rc);
                }

                bfos.flush();

                //call controller's callback method
                connectManager.onPreviewDataReceived(bfos.toByteArray());


                bfos.close();
                inputStream.close();
                socket.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends startServer. If the server was
     * never started, the null field throws, and that is caught here as false.
     */
    public boolean stopServer() {
        try {
            serverSocket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
