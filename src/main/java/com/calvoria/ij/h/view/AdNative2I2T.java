/*
 * Adds a full-width picture to the paster view, matching the video frame's height, and fills it
 * through AQuery, which caches the download on disk but not in memory.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.widget.ImageView;

import com.androidquery.AQuery;

/** Paster with one big picture (the cover of a video ad). */
public class AdNative2I2T extends AdNativePasterView {
    public ImageView imageView;

    public AdNative2I2T(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Index 0 places the picture before every view the parent already added.
        addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, mediaView.getLayoutParams().height));
    }

    public void setMediaImage(String url) {
        new AQuery(imageView).image(url, false, true);
    }
}
