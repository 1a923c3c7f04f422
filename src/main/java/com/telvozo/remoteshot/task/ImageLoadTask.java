/*
 * Loads a thumbnail at one third of the screen width on a background thread. It then sets the
 * ImageView's height to match the picture's aspect ratio, shows the bitmap and caches it under its
 * file path. The view is held only weakly, so nothing is shown if the view has been collected or
 * decoding returned null.
 */
package com.telvozo.remoteshot.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvozo.remoteshot.util.ImageUtil;
import com.telvozo.remoteshot.util.LocalMemoryCache;
import com.telvozo.remoteshot.util.ScreenUtil;

import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> weakReference;
    private ImageView imageView;
    private Context context;
    /**
     * Set in doInBackground and read in onPostExecute as the cache key. AsyncTask makes the value
     * written in the background visible on the UI thread.
     */
    private String imagePath;

    public ImageLoadTask(ImageView imageView, Context context) {

        weakReference = new WeakReference<>(imageView);
        this.context = context;

    }


    @Override
    protected Bitmap doInBackground(String... params) {


        imagePath = params[0];

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);


        // For example, a 1080-wide screen gives 360, so a 4000x3000 file asks for 360x270.
        int reqWidth = ScreenUtil.getScreenSize(context).x / 3;

        options.inSampleSize = ImageUtil.calculateInSampleSize(options, reqWidth,
                reqWidth * options.outHeight / options.outWidth);

        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // Null if the view has already been garbage collected.
        imageView = weakReference.get();

        if (bitmap != null && imageView != null) {


            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int reqWidth = ScreenUtil.getScreenSize(context).x / 3;
            // The height is computed from the decoded, sampled bitmap. For example, a 1000x750
            // result on a 1080-wide screen gives 360*750/1000 = 270.
            int reqHeight = reqWidth * height / width;

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Only the height is changed. The width stays as the layout defines it.
            layoutParams.height = reqHeight;
            imageView.setLayoutParams(layoutParams);

            imageView.setImageBitmap(bitmap);

            //cache the bitmap
            LocalMemoryCache.getInstance().putBitmapToCache(imagePath, bitmap);

        }
    }
}
