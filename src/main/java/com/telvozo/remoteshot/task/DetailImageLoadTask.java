/*
 * Decodes an image file in the background, scaled to the full screen width, and shows it in a
 * ZoomImageView. It decodes in two passes: the first reads only the bounds, and the second decodes
 * with a sample size computed from them.
 */
package com.telvozo.remoteshot.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.telvozo.remoteshot.ui.ZoomImageView;
import com.telvozo.remoteshot.util.ImageUtil;
import com.telvozo.remoteshot.util.ScreenUtil;

import java.lang.ref.WeakReference;

public class DetailImageLoadTask extends AsyncTask<String, Void, Bitmap> {



	private WeakReference<ZoomImageView> wrfImageView;

	private static final String TAG = "detailImageLoadTask";
	ZoomImageView zoomImageView;
	Context context;
	public DetailImageLoadTask(Context context, ZoomImageView imageView) {


		zoomImageView =  imageView;
		wrfImageView = new WeakReference<ZoomImageView>(imageView);
		this.context = context;

	}


	@Override
	protected Bitmap doInBackground(String... params) {


		String imagePath = params[0];
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Sampled down to the screen's width, as a camera picture is far larger.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int reqWidth = ScreenUtil.getScreenSize(context).x;
		// The requested height keeps the aspect ratio. For example, a 4000x3000 photo on a
		// 1080-wide screen asks for 1080x810.
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, reqWidth, reqWidth * options.outHeight / options.outWidth);
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

		Log.i(TAG, "imagePath为" + imagePath + "   bitmap为" + bitmap);
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The bitmap is set through the strong field. If decoding failed, the null is passed
		// through unchanged.
		zoomImageView.setImageBitmap(bitmap);
	}
}
