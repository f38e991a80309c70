/*
 * Adds a row, as tall as the video frame, as the paster's first child and fills it with up to
 * three pictures loaded through AQuery with disk caching only.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;

import java.util.List;

/** Paster with three pictures side by side. */
public class AdNative3I extends AdNativePasterView {
    public LinearLayout imgLayout;

    public AdNative3I(Context context) {
        super(context);
        imgLayout = new LinearLayout(context);
        addView(imgLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, mediaView.getLayoutParams().height));
    }

    public void setImages(List<String> urls) {
        // Clearing first means each call replaces the pictures instead of adding to them.
        imgLayout.removeAllViews();
        // Stops at three or at the list's end; with two addresses the two pictures split the width
        // in halves, and a null list leaves the row empty.
        for (int i = 0; urls != null && i < urls.size() && i < 3; i++) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgLayout.addView(image, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            new AQuery(image).image(urls.get(i), false, true);
        }
    }
}
