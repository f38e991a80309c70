/*
 * Turns the inherited single image slot into three equal columns by adding two more slots to the
 * same row.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

/**
 * Card of a native interstitial with three images side by side.
 */
public class AdNative3Image extends AdNative1Image2Text {
    private final ImageView[] images = new ImageView[3];

    public AdNative3Image(Context context) {
        super(context);
        // Slot 0 is the inherited image view, so setBigImage still targets the first column.
        images[0] = imageView;
        for (int i = 1; i < images.length; i++) {
            images[i] = newImage(context);
            imageRow.addView(images[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    @Override
    public void setImages(List<String> urls) {
        // Fills at most three slots; with two addresses the third keeps its grey placeholder.
        for (int i = 0; urls != null && i < urls.size() && i < images.length; i++) {
            loadImage(images[i], urls.get(i));
        }
    }
}
