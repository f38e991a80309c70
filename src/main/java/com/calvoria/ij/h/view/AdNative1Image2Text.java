/*
 * Builds the whole card in code, top to bottom: title, a hidden video frame, an image row, body
 * text, and a bottom row with the logo and button. Setters fill the text and start background
 * image loads; bindMediaView swaps the image row for the video frame and keeps the ad data so
 * later resume and stop calls reach it. The static helpers newImage and loadImage are also used by
 * the three-image card and the native banner.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.util.TsUtil;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Card of a native interstitial: title, one image, text, the platform's logo and a button. A
 * video ad plays in mediaView in place of the images.
 */
public class AdNative1Image2Text extends LinearLayout implements IAdNativeCustom {
    /**
     * Null until bindMediaView runs; playResume and playStop do nothing while it is null.
     */
    private NativeMediaADData mediaData;
    public TextView buttonView;
    public FrameLayout mediaView;
    public ImageView imageView;
    /**
     * Holds the image slots side by side; subclasses add more slots to it.
     */
    protected LinearLayout imageRow;
    protected TextView titleView;
    protected TextView textView;
    protected ImageView logoView;

    public AdNative1Image2Text(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 8 dp around the card, reused for the button, whose vertical padding is half of it: at
        // density 2 that is 16 px around the card and 8 px above and below the button text.
        int pad = DeUtil.dip2px(context, 8);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#FF222222"));
        titleView.setTextSize(16);
        addView(titleView);
        mediaView = new FrameLayout(context);
        // Starts hidden and has the same 180 dp height as the image row, so swapping one for the
        // other in bindMediaView leaves the card's height unchanged.
        mediaView.setVisibility(GONE);
        addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, DeUtil.dip2px(context, 180)));
        imageRow = new LinearLayout(context);
        addView(imageRow, new LayoutParams(LayoutParams.MATCH_PARENT, DeUtil.dip2px(context, 180)));
        imageView = newImage(context);
        // Width 0 with weight 1 shares the row's width equally among slots, so subclasses that add
        // slots get equal columns.
        imageRow.addView(imageView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#FF666666"));
        addView(textView);
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        logoView = new ImageView(context);
        // Weight 1 gives the logo slot all spare width, which pushes the button to the right edge.
        bottom.addView(logoView, new LayoutParams(DeUtil.dip2px(context, 30), DeUtil.dip2px(context, 14), 1));
        buttonView = new TextView(context);
        buttonView.setText("查看详情");
        buttonView.setTextColor(Color.WHITE);
        buttonView.setBackgroundColor(Color.parseColor("#FF1E88E5"));
        buttonView.setPadding(pad, pad / 2, pad, pad / 2);
        bottom.addView(buttonView);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** An image slot with a grey placeholder until its picture arrives. */
    static ImageView newImage(Context context) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.parseColor("#FFB0BEC5"));
        return image;
    }

    /** Fetches the picture at url off the main thread and puts it on the view. */
    static void loadImage(final ImageView view, String url) {
        // An empty or blank address leaves the grey placeholder in place.
        if (TsUtil.isEmpty(url)) {
            return;
        }
        final String address = url;
        // Network reads must stay off the main thread, so each picture gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(address).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Views may only be changed on the main thread, so the bitmap is posted back
                    // there; a stream that does not decode gives a null bitmap, which clears the
                    // view and leaves the grey background.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Failures are only logged; the view keeps its placeholder.
                    NSLog.e("ad", "image " + address, e);
                }
            }
        }).start();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setBigImage(String url) {
        loadImage(imageView, url);
    }

    /**
     * Only the first address is used here; AdNative3Image overrides this to fill three slots.
     */
    public void setImages(List<String> urls) {
        if (urls != null && urls.size() > 0) {
            setBigImage(urls.get(0));
        }
    }

    public void setLogoImage(String url) {
        loadImage(logoView, url);
    }

    public void setLogoImage(Bitmap logo) {
        logoView.setImageBitmap(logo);
    }

    /**
     * A video's cover picture goes into the same big image slot.
     */
    public void setMediaImage(String url) {
        setBigImage(url);
    }

    @Override
    public void bindMediaView(NativeMediaADData data, boolean autoPlay, boolean volumeOn, boolean useDefaultController) {
        mediaData = data;
        // Hiding the image row before binding makes the video take the image's place instead of
        // sitting below it.
        imageRow.setVisibility(GONE);
        mediaView.setVisibility(VISIBLE);
        data.bindView(mediaView, useDefaultController);
        data.setVolumeOn(volumeOn);
        // Without autoPlay the video stays bound but idle until the ad data is told to play.
        if (autoPlay) {
            data.play();
        }
    }

    @Override
    public void playResume() {
        if (mediaData != null) {
            mediaData.resume();
        }
    }

    @Override
    public void playStop() {
        if (mediaData != null) {
            mediaData.stop();
        }
    }
}
