/*
 * Returns the default display's size in pixels as a new Point, read through the WindowManager of
 * the given context.
 */
package com.telvozo.remoteshot.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtil {

    /*
    * 获取屏幕尺寸(像素)
    * */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
