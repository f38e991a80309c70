/*
 * Shared state of one banner ad: the activity and listener it reports to, its target, display
 * flags, the container and view it fills, and the text styles used by a native banner. The
 * abstract setters change those styles, the close button or visibility after the banner exists.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;

/**
 * Base of the banners of each platform. The fields are public because helper classes of the
 * platforms read them.
 */
public abstract class ABanner implements ADShow.ADBanner {
    public Activity activity;
    public ADListener listener;
    public String target;
    public boolean autoShow;
    public boolean isReport;
    public boolean showClose;
    public boolean isWindow;
    public ViewGroup bannerContainer;
    public View bannerView;
    public int defaultHeight;
    public int refresh;
    /**
     * Colors are kept as strings for Color.parseColor; the title and subtitle defaults match the
     * text colors of the native interstitial cards.
     */
    public String defaultBgColor = "#FFFFFFFF";
    /** Name of a drawable laid under a native banner; none by default. */
    public String defaultBgImage = "";
    public String titleColor = "#FF222222";
    public String subtitleColor = "#FF666666";
    public float titleFontSize = 14f;
    public float subtitleFontSize = 12f;

    public abstract void setVisible(boolean visible);

    public abstract void setShowClose(boolean showClose);

    public abstract void setBackgroupColor(String color);

    public abstract void setTitleFontSize(float size);

    public abstract void setSubtitleFontSize(float size);

    public abstract void setTitleColor(String color);

    public abstract void setSubtitleColor(String color);
}
