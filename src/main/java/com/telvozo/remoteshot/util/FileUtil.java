/*
 * Saves camera JPEG bytes under RemoteShot on external storage and deletes files by path.
 * savePicture names each file after the current time to the millisecond and writes the bytes. It
 * then reopens the file with ExifInterface to stamp an orientation mapped from a CameraActivity
 * orientation constant. Any failure removes the partly written file and yields false.
 */
package com.telvozo.remoteshot.util;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;

import com.telvozo.remoteshot.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    private Context context;

    public FileUtil(Context context) {
        this.context = context;
    }

    public static String getSdPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /*
    * 保存照片到 RemoteShot 目录, 以拍摄时间命名, 手机方向写入照片的EXIF方向
    * */
    public boolean savePicture(byte[] jpeg, int orientation) {
        File dir = new File(getSdPath() + "/RemoteShot/");
        // Fails early when the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs())
            return false;

        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(jpeg);
            outputStream.close();

            // The EXIF tag is written only after the bytes are on disk, because ExifInterface
            // works on the saved file and rewrites it on saveAttributes.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(orientation)));
            exif.saveAttributes();
            return true;
        } catch (Exception e) {
            // Covers a failure in either the write or the EXIF step, so no half-saved picture is
            // left behind.
            file.delete();
            return false;
        }
    }

    /*
    * 后置摄像头的旋转角度为 (90 + 手机角度) % 360
    * */
    private static int exifOrientation(int orientation) {
        switch (orientation) {
            case CameraActivity.ORIENTATION_VERTICAL_NORMAL:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case CameraActivity.ORIENTATION_HORIZONTAL_RIGHT:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case CameraActivity.ORIENTATION_VERTICAL_EVERT:
                return ExifInterface.ORIENTATION_ROTATE_270;
            // Every other value, ORIENTATION_HORIZONTAL_LEFT among them, leaves the picture
            // unrotated.
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Returns false when nothing was deleted, for example when the path does not exist.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
