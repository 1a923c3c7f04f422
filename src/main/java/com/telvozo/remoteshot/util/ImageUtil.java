/*
 * Chooses a power-of-two BitmapFactory sample size from the decoded bounds and a requested size.
 */
package com.telvozo.remoteshot.util;

import android.graphics.BitmapFactory;

public class ImageUtil {

    /*
    * 计算采样率: 保证解码后的图片不小于 reqWidth x reqHeight 的最大的2的幂
    * */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // For bounds of 1600 x 3200 and a request of 320 x 480: 2 (800, 1600) and 4 (400, 800)
        // pass, while 8 gives 200 < 320, so the result is 4; bounds of 0 give 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
