/*
 * Checks that FileUtil.savePicture writes a JPEG into RemoteShot with the EXIF orientation mapped
 * from each CameraActivity orientation, and that a failed save returns false and leaves no file.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import com.telvozo.remoteshot.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void savesPicturesWithTheBackCameraRotationAsExifOrientation() throws Exception {
        File folder = new File(FileUtil.getSdPath() + "/RemoteShot/");
        // These are the bytes of a real 400 x 800 JPEG, made by GalleryActivityTest.picture in a
        // temporary file.
        byte[] jpeg = Files.readAllBytes(GalleryActivityTest.picture(File.createTempFile("shot", ".jpg")).toPath());
        int[][] orientations = {
                {CameraActivity.ORIENTATION_VERTICAL_NORMAL, ExifInterface.ORIENTATION_ROTATE_90},
                {CameraActivity.ORIENTATION_HORIZONTAL_RIGHT, ExifInterface.ORIENTATION_ROTATE_180},
                {CameraActivity.ORIENTATION_VERTICAL_EVERT, ExifInterface.ORIENTATION_ROTATE_270},
                {CameraActivity.ORIENTATION_HORIZONTAL_LEFT, ExifInterface.ORIENTATION_NORMAL}};
        FileUtil fileUtil = new FileUtil(Support.app());
        for (int[] orientation : orientations) {
            assertTrue(fileUtil.savePicture(jpeg, orientation[0]));
            File[] saved = folder.listFiles();
            // Exactly one file is expected in each round, which holds only if the folder started
            // empty and the previous round deleted its file.
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().endsWith(".jpg"));
            // The default of -1 is returned when the tag is missing, so a picture saved without
            // the tag fails this check.
            assertEquals(orientation[1], new ExifInterface(saved[0].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
            assertTrue(FileUtil.deleteFile(saved[0].getPath()));
        }

        // An empty array is not a JPEG: the save must fail and remove what it wrote.
        assertFalse(fileUtil.savePicture(new byte[0], CameraActivity.ORIENTATION_VERTICAL_NORMAL));
        assertEquals(0, folder.listFiles().length);
    }
}
