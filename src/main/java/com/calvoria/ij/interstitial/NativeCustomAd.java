/*
 * Loads native ads through a FadNativeAd loader and renders each returned item as an
 * image-and-text view inside a container, either one supplied by the caller or a white FrameLayout
 * added to the activity's content view. A constructor stores the settings, then initAd checks
 * preconditions, builds the loader with the app and position IDs, and schedules loadAd 100 ms
 * later. LoaderCallback passes a loaded list to showAds and turns load failures into listener
 * errors. The shared ads list holds the items on screen; showAds fills it, while the close
 * buttons, clearAds and destroy shrink or empty it.
 */
package com.calvoria.ij.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.h.util.DeUtil;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ij.f.d.ad.AdError2;
import com.ij.f.d.ad.AdItem;
import com.ij.f.d.ad.AdListener;
import com.ij.f.d.ad.FadNativeAd;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Fields such as width, height, container, activity, listener, target and isWindow are not
 * declared here, so they come from ANativeCustom.
 */
public final class NativeCustomAd extends ANativeCustom
{

    /**
     * Builds its own centred white FrameLayout, with topMargin and leftMargin converted from dp,
     * and adds it to the activity's content view; isWindow marks it so destroy later detaches it
     * and several ads are wrapped in a ScrollView.
     */
    @Deprecated
    public NativeCustomAd(Activity activity, int width, int height, int leftMargin, int topMargin, boolean autoShow, boolean canClosed, int count,
            String target, ADNativeCustomListener listener)
    {
        // Runs before any setting is stored, emptying any held ads; a failure is only logged so
        // construction continues.
        try {
            destroy();
        }
        catch (Exception exception)
        {
            ThrowableExtension.printStackTrace(exception);
        }
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        adCount = count;
        // A count of zero or less becomes 1, so at least one ad is always requested.
        if (adCount <= 0)
        {
            adCount = 1;
        }
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        // With a null activity no container is made, and the precondition check in initAd then
        // fails.
        if(activity!=null) {
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutparams.topMargin = DeUtil.dip2px(activity,topMargin);
            layoutparams.leftMargin = DeUtil.dip2px(activity,leftMargin);
            layoutparams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));// 设置背景颜色
            activity.addContentView(container, layoutparams);
            isWindow = true;
        }
        initAd();
    }


    /**
     * Uses a container owned by the caller; isWindow is not set here, so destroy empties this
     * container without detaching it.
     */
    public NativeCustomAd(Activity activity, int width, int height, ViewGroup container, boolean autoShow, boolean canClosed, int count,
            String target, ADNativeCustomListener listener)
    {
        try {
            destroy();
        }
        catch (Exception exception)
        {
            NSLog.e("ad", "initNativeCustomFAD.destory", exception);
        }
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = container;
        adCount = count;
        if (adCount <= 0)
        {
            adCount = 1;
        }
        this.canClosed = canClosed;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        initAd();
    }

    /**
     * Adds a 30 dp round, semi-transparent close mark at the top-right corner of the ad view, 2 dp
     * from each edge, and returns it so the caller can attach the click handler.
     */
    private TextView addCloseButton(final ViewGroup viewGroup) {
        // 关闭按钮
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setText("╳");
        textView.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL); // 实现圆形或者椭圆形
        bg.setColor(Color.parseColor("#4D000000"));// 设置背景颜色
        bg.setCornerRadius(DeUtil.dip2px(activity,15.0F));// 圆半径
        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT >= 16) {
            textView.setBackground(bg); // SDK>=16
        } else {
            textView.setBackgroundDrawable(bg); // SDK<16
        }
        int size = DeUtil.dip2px(activity,30.0F);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(size,size);
        fl.gravity = Gravity.TOP | Gravity.RIGHT;
        fl.topMargin =DeUtil.dip2px(activity,2.0F);
        fl.rightMargin =DeUtil.dip2px(activity,2.0F);
        viewGroup.addView(textView, fl);
        return textView;
    }

    /**
     * Looks the position ID up once and caches it in posId; while the lookup returns empty, each
     * call asks again.
     */
    private String getPosId(Context context) {
        if(TextUtils.isEmpty(posId)){
            posId = ADShow.getInstance().getPOSID(context, 5, target, 4);
            if (TextUtils.isEmpty(posId)) {
                NSLog.i("ad", "原生视频广告（自渲染）ID空 4->5-> null");
            }
        }
        return posId;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
     * that has one, normally the main thread.
     */
    private void initAd() {
        // Throws when activity or container is null, and that exception leaves the constructor; a
        // missing position ID only reports an error, and loading still goes ahead.
        checkPreconditions();
        adLoader = new FadNativeAd(activity, ADShow.getInstance().getAppId(activity, 5, target, 4), getPosId(activity), new LoaderCallback());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    /**
     * Replaces whatever is shown with the newly loaded items, then reports onSuccess; any
     * exception, including a failed precondition, is logged and not rethrown.
     */
    private synchronized void showAds(List<AdItem> list) {
        clearAds();
        try {
            checkPreconditions();
            LinearLayout layout = null;
            if (container != null) {
                if (autoShow) {
                    container.setVisibility(View.VISIBLE);
                }
            }
            if (container != null){
                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }
            }
            // Copies the items into the existing list instead of keeping the loader's list, so
            // later clearing and closing act on this object's own list.
            if (ads == null) {
                ads = list;
            } else {
                ads.clear();
                ads.addAll(list);
            }
            if (container != null) {
                // With two or more ads, a vertical LinearLayout stacks them; a single ad goes
                // straight into the container.
                if (ads.size() > 1) {
                    layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (isWindow) {
                        ScrollView scrollView = new ScrollView(activity);
                        container.addView(scrollView);
                        scrollView.addView(layout, layoutParams);
                    } else {
                        container.addView(layout, layoutParams);
                    }
                }
                // Each view shows only title, description and big image; the media view and button
                // are hidden.
                for (AdItem item : ads) {
                    AdNative2Image2Text view2 = new AdNative2Image2Text(activity);
                    view2.setTitle(item.getTitle());
                    view2.setText(item.getDesc());
                    view2.setBigImage(item.getImage());
                    // 显示图片,隐藏视频和下载按钮
                    view2.mediaView.setVisibility(View.GONE);
                    view2.imageView.setVisibility(View.VISIBLE);
                    view2.buttonView.setVisibility(View.GONE);
                    if (canClosed) {
                        TextView closeButton = addCloseButton(view2);
                        closeButton.setOnClickListener(new CloseClickListener(view2, item));
                    }
                    ViewGroup.LayoutParams layoutParams = buildLayoutParams();
                    if (layout == null) {
                        container.addView(view2, layoutParams);
                    } else {
                        layout.addView(view2, layoutParams);
                    }
                    view2.setBackgroundResource(android.R.color.white); //背景颜色

                    // Exposure is reported as soon as the view is added, even when autoShow is
                    // false and the container is hidden.
                    item.onExposed();
                    view2.setOnClickListener(new AdClickListener(item));
                    if (autoShow) {
                        setVisible(true);
                    }
                }
                if (listener != null && adLoader!=null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null && adLoader!=null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroy();
                } catch (Exception exception) {
                    ThrowableExtension.printStackTrace(exception);
                }
            }
        } catch (Exception e) {
            NSLog.e("ad", "addAd", e);
        }
    }
    /**
     * Width and height use -1 for MATCH_PARENT, -2 for WRAP_CONTENT and positive values as dp; for
     * example width 300 becomes dip2px(300) pixels, while 0 or -5 keeps the default MATCH_PARENT
     * width and WRAP_CONTENT height.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == -1) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            layoutParams.width = DeUtil.dip2px(activity, width);
        }
        if (height == -1) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == -2) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            layoutParams.height = DeUtil.dip2px(activity, height);
        }
        return layoutParams;
    }

    /**
     * Empties the ads list in place, keeping the same list instance; errors are logged.
     */
    private synchronized void clearAds() {
        if (ads != null) {
            try {
                for (AdItem item : ads) {
                }
                ads.clear();
            } catch (Exception e) {
                NSLog.e("ad", "destroy", e);
            }
        }
    }

    /**
     * SneakyThrows lets this throw a checked Exception without declaring it; the listener hears
     * onError before the throw.
     */
    @SneakyThrows
    private void checkPreconditions() {
        if (activity == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity不能为null"));
            }
            Exception ne = new Exception("Activity不能为null");
            NSLog.e("ad", "adnativecustomFAD.precondition", ne);
            throw ne;
        }
        if (container == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception ne = new Exception("广告容器不能为null");
            NSLog.e("ad", "adnativecustomFAD.precondition", ne);
            throw ne;
        }
        String posId = getPosId(activity);
        if (posId == null || posId.length() == 0) {
            NSLog.d("ad", "无原生自渲染广告ID");
            if (listener != null) {
                listener.onError(new ADError(-1, "无原生自渲染广告ID"));
            }
        }
    }

    /**
     * Removes all ad views and, for a self-created container, detaches the container from its
     * parent.
     */
    @Override
    public final void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();
                if(isWindow) {
                    ViewGroup par = (ViewGroup) container.getParent();
                    if (par != null)
                        par.removeView(container);
                }
            }
        } catch (Exception ne) {
            NSLog.e("ad", "destory", ne);
        } finally {
            // Runs even when view removal fails, so the ads list is always emptied.
            clearAds();
        }
    }

    /**
     * When autoShow is off the container is hidden before loading; showAds does not make it
     * visible again, so setVisible(true) must be called later. Nothing happens until initAd has
     * created the loader.
     */
    @Override
    public final void loadAd(int i) {
        if(!autoShow){
            setVisible(false);
        }
        if (adLoader != null) {
            if (i <= 0) {
                i = 1;
            }
            adLoader.load(i);
        }
    }

    @Override
    public final void setVisible(boolean visible)
    {
        if (container != null)
        {
            // 0 and 8 are the values of View.VISIBLE and View.GONE.
            byte visibility;
            if (visible)
            {
                visibility = 0;
            } else
            {
                visibility = 8;
            }
            container.setVisibility(visibility);
        }
    }

    /**
     * Forwards load results to showAds and copies the code and message of each AdError2 into an
     * ADError for the listener.
     */
    final class LoaderCallback
            implements AdListener
    {

        @Override
        public final void onNoAd(AdError2 adError)
        {
            NSLog.e("ad", "adNativeCustomFAD.onNoAD", new Exception(adError.code+";"+adError.message));
            if (listener != null)
            {
                listener.onError(new ADError(adError.code, adError.message));
            }
        }

        @Override
        public final void onAdLoaded(List<AdItem> list)
        {
            showAds(list);
        }

        @Override
        public final void onAdError(AdError2 adError)
        {
            NSLog.e("ad", "adNativeCustomFAD.onADError", new Exception(adError.code+";"+adError.message));
            if(listener != null)
                listener.onError(new ADError(adError.code, adError.message));
        }

        LoaderCallback()
        {
            super();
        }
    }

    /**
     * Closes one ad view; closing the last remaining ad tears down the whole container through
     * destroy.
     */
    final class CloseClickListener implements View.OnClickListener {

        private android.view.ViewGroup container;// 要关闭的广告视图
        private AdItem ad;
        private boolean closed;
        private CloseClickListener(android.view.ViewGroup adView, AdItem adItem) {
            container = adView;
            ad = adItem;
        }

        @Override
        public void onClick(View view) {
            try {
                if (container == null || ads == null || ad == null)
                {
                    return;
                }
                if (listener != null) {
                    // The index is taken before removal, so it is the ad's position among the ads
                    // still shown.
                    listener.onClose(ads.indexOf(ad), container);
                }
                // A second click on an ad already removed finds nothing to remove and does nothing
                // more.
                if (ads.remove(ad)) {
                    if (ads.size() == 0){
                        destroy();
                    }else {
                        ViewGroup par = (ViewGroup) container.getParent();
                        // Only that ad's view is detached from its parent while other ads remain;
                        // if the parent is already empty, everything is destroyed.
                        if (par.getChildCount()>0){
                            par.removeView(container);
                        }else {
                            destroy();
                        }
                    }
                }
            } catch (Exception ne) {
                // Any failure while closing falls back to destroying the whole ad display.
                NSLog.e("ad", "adnativecustomFAD.closedClick", ne);
                try {
                    destroy();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Reports a click on the whole ad view to its AdItem.
     */
    final class AdClickListener implements View.OnClickListener {
        private AdItem ad;//点击响应事件

        private AdClickListener(AdItem adItem) {
            ad = adItem;
        }

        @Override
        public void onClick(View view) {
            if (ad != null) {
                ad.onClicked();
            }
        }
    }

    /**
     * An empty string means no ID yet, which makes getPosId perform the lookup.
     */
    private String posId ="";// 广告位
    private List<AdItem> ads = new ArrayList<>();//广告集合
    private int adCount=1;//广告个数

    /**
     * Stays null until initAd runs; loadAd does nothing while it is null.
     */
    private FadNativeAd adLoader;//接口广告获取任务
}
