/*
 * An ImageView subclass that adds nothing beyond the constructor taking a Context and an
 * AttributeSet.
 */
package com.telvozo.remoteshot.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
