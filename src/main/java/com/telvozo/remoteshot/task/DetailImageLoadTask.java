package com.telvozo.remoteshot.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.telvozo.remoteshot.ui.ZoomImageView;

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

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

		Log.i(TAG, "imagePath为" + imagePath + "   bitmap为" + bitmap);
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		zoomImageView.setImageBitmap(bitmap);
	}
}
