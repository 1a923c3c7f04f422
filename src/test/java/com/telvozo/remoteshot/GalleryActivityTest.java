/*
 * Robolectric tests for the gallery. They cover paging thumbnails of RemoteShot pictures into
 * three columns, the thumbnail sample size, opening a picture in a viewer and deleting one through
 * the long-press menu. They also cover the tip for an empty folder and DetailImageLoadTask's
 * sampling for the full-size view. The pictures are real blank images written with ImageIO, so
 * they can be decoded.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvozo.remoteshot.task.DetailImageLoadTask;
import com.telvozo.remoteshot.ui.ZoomImageView;
import com.telvozo.remoteshot.util.FileUtil;
import com.telvozo.remoteshot.util.LocalMemoryCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private final File folder = new File(FileUtil.getSdPath() + "/RemoteShot/");

    @Before
    public void setUp() {
        Support.reset();
    }

    /** A real 400 x 800 picture. */
    static File picture(File file) throws Exception {
        return picture(file, 400, 800);
    }

    /**
     * The format follows the file name: png for names ending in png, JPEG otherwise; missing
     * parent folders are created first.
     */
    static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), file.getName().endsWith("png") ? "png" : "jpg", file);
        return file;
    }

    /**
     * Flattens the waterfall: each child of the container is a column and each of its children a
     * thumbnail, taken column by column.
     */
    private static List<ImageView> thumbnails(ViewGroup container) {
        List<ImageView> thumbnails = new ArrayList<>();
        for (int c = 0; c < container.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) container.getChildAt(c);
            for (int i = 0; i < column.getChildCount(); i++) thumbnails.add((ImageView) column.getChildAt(i));
        }
        return thumbnails;
    }

    @Test
    public void showsPagesOfPicturesOpensAndDeletesThem() throws Exception {
        // Twenty JPEGs and one PNG.
        for (int i = 0; i < 20; i++) picture(new File(folder, "shot" + i + ".jpg"));
        picture(new File(folder, "other.png"));
        GalleryActivity activity = Support.launch(GalleryActivity.class).get();
        ViewGroup container = activity.findViewById(R.id.waterfall_container);

        // The first page holds 15 thumbnails, five in each of three columns.
        assertEquals(3, container.getChildCount());
        for (int c = 0; c < 3; c++) assertEquals(5, ((ViewGroup) container.getChildAt(c)).getChildCount());
        Support.waitFor("the thumbnails", () -> {
            for (ImageView thumbnail : thumbnails(container)) if (thumbnail.getDrawable() == null) return false;
            return true;
        });
        // Sampled down by the largest power of two that keeps a third of the screen's width.
        int third = activity.getResources().getDisplayMetrics().widthPixels / 3;
        int width = ((BitmapDrawable) thumbnails(container).get(0).getDrawable()).getBitmap().getWidth();
        // With a 320-pixel-wide screen the third is 106; a 400-wide picture sampled by 2 is 200
        // wide, and 200 >= 106 while 100 < 106.
        assertTrue(width >= third && width / 2 < third);

        View scroll = activity.findViewById(R.id.waterfall_scroll);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.scrollTo(0, 100000);
        // Scrolling far past the end reaches the bottom and brings in the last five, 20 in all, so
        // the PNG is never shown.
        assertEquals(20, thumbnails(container).size());

        ImageView first = thumbnails(container).get(0);
        first.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("file", view.getData().getScheme());
        // The viewer gets a file URI, so its path names the picture on disk.
        File shown = new File(view.getData().getPath());

        // A long press and the finger lifted: the delete menu, and no viewer.
        long now = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding for a second outlasts the long-press timeout, so the long press fires before the
        // finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The long press took the gesture, so lifting the finger opens no viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        PopupWindow popup = shadowOf(Support.app()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals(shown.getName(), ((TextView) content.findViewById(R.id.file_operate_dialog_title)).getText().toString());
        // The thumbnail's bitmap is cached under the file's absolute path.
        assertNotNull(LocalMemoryCache.getInstance().get(shown.getAbsolutePath()));
        ListView list = content.findViewById(R.id.file_operate_dialog_listview);
        TextView delete = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_image_operate_dialog_item);
        assertEquals("删除", delete.getText().toString());
        // The first menu entry, 删除, must delete the file, close the menu, drop the cached bitmap
        // and remove the thumbnail.
        delete.performClick();
        assertFalse(shown.exists());
        assertFalse(popup.isShowing());
        assertNull(LocalMemoryCache.getInstance().get(shown.getAbsolutePath()));
        assertEquals(19, thumbnails(container).size());
        assertFalse(thumbnails(container).contains(first));
    }

    @Test
    public void emptyGalleryShowsTheTip() {
        GalleryActivity activity = Support.launch(GalleryActivity.class).get();
        assertEquals(activity.getString(R.string.tv_empty_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailTaskPutsThePictureSampledToTheScreenIntoAZoomImageView() throws Exception {
        // 1600 / 2 = 800 and 1600 / 4 = 400 still reach 320, but 1600 / 8 = 200 does not.
        File file = picture(new File(folder, "detail.jpg"), 1600, 3200);
        ZoomImageView view = new ZoomImageView(Support.app(), null);
        new DetailImageLoadTask(Support.app(), view).execute(file.getAbsolutePath());
        Support.waitFor("the picture", () -> view.getDrawable() != null);
        // Sampled by 4: the largest power of two that keeps the screen's width of 320.
        assertEquals(400, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
