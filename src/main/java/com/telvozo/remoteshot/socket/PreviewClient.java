/*
 * Compresses one NV21 camera frame to a JPEG at quality 70 and streams it to the client IP on the
 * preview port, using a new connection for each frame. The static SENDING flag is true only while
 * a send is in progress.
 */
package com.telvozo.remoteshot.socket;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.telvozo.remoteshot.util.SocketUtil;
import com.telvozo.remoteshot.util.WifiUtil;

import java.io.OutputStream;
import java.net.Socket;

public class PreviewClient {
    private static PreviewClient previewClient;
    private WifiUtil wifiUtil;
    /**
     * Set to true when sendPreviewData starts and reset in its finally block, so it also clears
     * after an early return or an exception.
     */
    public static boolean SENDING = false;
    private PreviewClient(Context context) {
        wifiUtil = WifiUtil.getInstance(context.getApplicationContext());
    }

    public static PreviewClient getInstance(Context context) {
        if (previewClient == null)
            previewClient = new PreviewClient(context);
        return previewClient;
    }

    public boolean sendPreviewData(byte[] data, int width, int height) {
        Socket socket = null;
        try {
            SENDING = true;
            String ip = wifiUtil.getClientIp();
            // Returning here still runs the finally block, so SENDING is cleared.
            if (ip == null)
                return false;

            socket = new Socket(ip, SocketUtil.PREVIEW_SERVER_PORT);
            OutputStream outputStream = socket.getOutputStream();
            // For NV21 data, width*height*3/2 bytes are needed. For example, a 640x480 frame needs
            // 460800 bytes.
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuv.compressToJpeg(new Rect(0, 0, width, height), 70, outputStream);

            outputStream.flush();

            outputStream.close();

            // The receiver reads until the stream ends, so closing the connection marks the end of
            // the frame.
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
            return false;
        } finally {
            SENDING = false;
        }
        return true;
    }
}
