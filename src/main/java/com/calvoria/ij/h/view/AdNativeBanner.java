/*
 * Lays the banner out in one RelativeLayout, where later children are drawn over earlier ones, so
 * the background image sits under the icon row and the close button is on top of everything.
 * Setters change text, styles and pictures after creation; remote pictures go through the
 * background loader of AdNative1Image2Text.
 */
package com.calvoria.ij.h.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoria.ij.h.util.DeUtil;

import java.util.List;

/**
 * Banner built from a native ad: a background image, the icon, title and subtitle, the platform's
 * logo and a close button in the top right corner.
 */
public class AdNativeBanner extends RelativeLayout {
    /**
     * Public so the owner can attach a click action; here it only shows the × mark.
     */
    public TextView buttonView;
    /**
     * Public so a background can be set directly; both setBigImage overloads write to it.
     */
    public ImageView bigView;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView textView;
    private final ImageView logoView;

    public AdNativeBanner(Context context) {
        super(context);
        bigView = new ImageView(context);
        addView(bigView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A 4 dp base unit: the row's padding, and twice that on each side of the text column, 8
        // px and 16 px at density 2.
        int pad = DeUtil.dip2px(context, 4);
        row.setPadding(pad, pad, pad, pad);
        // Uses the card's image factory, so the icon shows a grey square until its picture loads.
        iconView = AdNative1Image2Text.newImage(context);
        int icon = DeUtil.dip2px(context, 42);
        row.addView(iconView, new LinearLayout.LayoutParams(icon, icon));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad * 2, 0, pad * 2, 0);
        titleView = new TextView(context);
        // Keeps each text to one line, so long titles or subtitles cannot add lines to the banner.
        titleView.setSingleLine(true);
        textView = new TextView(context);
        textView.setSingleLine(true);
        texts.addView(titleView);
        texts.addView(textView);
        // Width 0 with weight 1 gives the texts all width left after the icon.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Full height with center gravity puts the icon and texts in the vertical middle of the
        // banner.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        logoView = new ImageView(context);
        LayoutParams logoParams = new LayoutParams(DeUtil.dip2px(context, 30), DeUtil.dip2px(context, 14));
        logoParams.addRule(ALIGN_PARENT_RIGHT);
        logoParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(logoView, logoParams);
        buttonView = new TextView(context);
        buttonView.setText("×");
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setTextColor(Color.WHITE);
        // Half-transparent black behind a white ×, so the mark stays readable on any background
        // picture.
        buttonView.setBackgroundColor(Color.parseColor("#80000000"));
        int close = DeUtil.dip2px(context, 18);
        LayoutParams closeParams = new LayoutParams(close, close);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.addRule(ALIGN_PARENT_TOP);
        addView(buttonView, closeParams);
    }

    public void setHeight(int height) {
        // A minimum only: taller content still grows the banner, and a parent with a fixed height
        // can still clip it.
        setMinimumHeight(height);
    }

    /** The first image is the banner's icon. */
    public void setImages(List<String> urls) {
        // Only the first address is used, and it goes to the icon, not the background.
        if (urls != null && urls.size() > 0) {
            AdNative1Image2Text.loadImage(iconView, urls.get(0));
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTitleFontSize(float size) {
        titleView.setTextSize(size);
    }

    public void setSubtitleFontSize(float size) {
        textView.setTextSize(size);
    }

    public void setTitleColor(String color) {
        setColor(titleView, color);
    }

    public void setSubtitleColor(String color) {
        setColor(textView, color);
    }

    private static void setColor(TextView view, String color) {
        try {
            // Color.parseColor reads forms such as the #AARRGGBB defaults in ABanner; a malformed
            // string throws IllegalArgumentException, caught below.
            view.setTextColor(Color.parseColor(color));
        } catch (Exception ignored) {
            // keeps the previous color
        }
    }

    public void setBigImage(int resId) {
        // Shows an app drawable at once, without the background thread the address form uses.
        bigView.setImageResource(resId);
    }

    public void setBigImage(String url) {
        AdNative1Image2Text.loadImage(bigView, url);
    }

    public void setLogoImage(String url) {
        AdNative1Image2Text.loadImage(logoView, url);
    }

    /**
     * Takes an already decoded logo, shown at once without a download.
     */
    public void setLogoImage(Bitmap logo) {
        logoView.setImageBitmap(logo);
    }
}
