package com.androidquery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for android-query (com.androidquery.AQuery), with the members the code calls: find a
 * view by id, put a picture from a URL (fetched off the main thread) or a Bitmap on an ImageView.
 * The served android-query 0.25.9 jar fails in image(url, ...) (its cache policy starts null).
 */
public class AQuery {
    private final Activity activity;
    private final View view;

    public AQuery(Activity activity) {
        this.activity = activity;
        this.view = null;
    }

    public AQuery(View view) {
        this.activity = null;
        this.view = view;
    }

    public AQuery find(int id) {
        return new AQuery(view != null ? view.findViewById(id) : activity.findViewById(id));
    }

    /**
     * memCache and fileCache are ignored in this stub: each call downloads the picture again,
     * whereas android-query keeps it in its memory and file caches as these flags ask.
     */
    public AQuery image(final String url, boolean memCache, boolean fileCache) {
        if (!(view instanceof ImageView) || url == null || url.isEmpty()) {
            return this;
        }
        final ImageView image = (ImageView) view;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.e("AQuery", "image " + url, e);
                }
            }
        }).start();
        return this;
    }

    public AQuery image(Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        }
        return this;
    }
}
