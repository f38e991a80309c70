/*
 * Merges native ad objects into a RecyclerView's item list and shows them next to content holders
 * supplied by a subclass. Ad view types get an empty FrameLayout holder from onCreateViewHolder,
 * and onBindViewHolder fills it with a fresh ad view built from the ad's pattern type on each
 * bind. Content types are created and bound by the subclass's createViewHolder and
 * bindToViewHolder. setData must be called before setAdPosition, which inserts ads into the same
 * list; the scroll and lifecycle methods act only on ads held in the position map.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.h.util.ListContentType;
import com.calvoria.ij.h.util.NSLog;
import com.calvoria.ij.h.view.AdNative1Image2Text;
import com.calvoria.ij.h.view.AdNative2Image2Text;
import com.calvoria.ij.h.view.AdNative3Image;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 广点通
 */
public abstract class NativeMediaRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * One list holds content objects and ad objects; item count, positions and view type all
     * derive from it.
     */
    private List items = new ArrayList<>();
    /**
     * Keys are the positions requested in setAdPosition; isAd, onScroll, onStop and onDestroy read
     * this map rather than the items list.
     */
    private Map<Integer, NativeMediaADData> adsByPosition;
    private boolean autoPlay;
    private boolean buttonsEnabled;
    private List<NativeMediaADData> pausedVideoAds;

    public NativeMediaRecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal returned here is converted back with ListContentType.values() in
        // onCreateViewHolder, so it selects which holder is created.
        return items.get(position) instanceof NativeMediaADData ? ListContentType.TYPE_AD.ordinal() : ListContentType.TYPE_DATA.ordinal();
    }

    /**
     * 创建ViewHolder
     */
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    /**
     * 更新视图
     */
    public abstract void bindToViewHolder(RecyclerView.ViewHolder holder,int position);

    /**
     * Checks the map keys given to setAdPosition, not the current contents of the items list.
     */
    public boolean isAd(int position) {
        return adsByPosition != null && adsByPosition.get(position) != null;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Routing depends on the holder's class, which onCreateViewHolder fixed from the view
        // type.
        if(holder instanceof AdViewHolder){
            AdViewHolder adHolder = (AdViewHolder) holder;
            try {
                // Holders are recycled across ad positions, so the previous bind's ad view is
                // removed before a new one is added.
                adHolder.frameLayout.removeAllViews();
                NativeMediaADData ad = (NativeMediaADData) items.get(position);
                ViewGroup adView = null;
                // Pattern 3 uses the three-image view, 1 or 2 the image-and-text view, and 4 the
                // icon-and-text view; any other value leaves the frame empty and is logged.
                if (ad.getAdPatternType() == 3) {
                    AdNative3Image mNativeAd3PicView = new AdNative3Image(context);
                    // 设置广告内容相关视图
                    mNativeAd3PicView.setText(ad.getDesc());
                    mNativeAd3PicView.setTitle(ad.getTitle());
                    mNativeAd3PicView.setImages(ad.getImgList());
                    mNativeAd3PicView.buttonView.setVisibility(buttonsEnabled ? View.VISIBLE : View.GONE);
                    // The bind-time position is stored for buttonClickListener; removeItem rebinds
                    // the rows so these tags follow the shifted positions.
                    mNativeAd3PicView.buttonView.setTag(position);
                    mNativeAd3PicView.buttonView.setOnClickListener(buttonsEnabled ? buttonClickListener : null);
                    adView = mNativeAd3PicView;
                } else if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 2) {
                    AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(context);
                    adNative2Image2Text.setTitle(ad.getTitle());
                    adNative2Image2Text.setText(ad.getDesc());
                    adNative2Image2Text.setMediaImage(ad.getImgUrl());
                    adNative2Image2Text.setLogoImage(ad.getIconUrl());
                    // Shows the static image first; for pattern 2 with a loaded video,
                    // bindMediaView below switches to video.
                    adNative2Image2Text.mediaView.setVisibility(View.GONE);
                    adNative2Image2Text.imageView.setVisibility(View.VISIBLE);
                    adNative2Image2Text.buttonView.setVisibility(buttonsEnabled ? View.VISIBLE : View.GONE);
                    adNative2Image2Text.buttonView.setTag(position);
                    adNative2Image2Text.buttonView.setOnClickListener(buttonsEnabled ? buttonClickListener : null);
                    adView = adNative2Image2Text;
                } else if (ad.getAdPatternType() == 4) {
                    AdNative1Image2Text adNative1Image2Text = new AdNative1Image2Text(context);
                    adNative1Image2Text.setLogoImage(ad.getIconUrl());
                    adNative1Image2Text.setTitle(ad.getTitle());
                    adNative1Image2Text.setText(ad.getDesc());
                    adNative1Image2Text.buttonView.setVisibility(buttonsEnabled ? View.VISIBLE : View.GONE);
                    adNative1Image2Text.buttonView.setTag(position);
                    adNative1Image2Text.buttonView.setOnClickListener(buttonsEnabled ? buttonClickListener : null);
                    adView = adNative1Image2Text;
                }
                if (adView != null) {
                    // The view is attached to the holder's frame before exposure is reported and
                    // the click listener is set.
                    adHolder.frameLayout.addView(adView);
                    // Exposure is reported on every bind of this position, including rebinds after
                    // a removal.
                    ad.onExposured(adView);
                    adView.setOnClickListener(new AdClick(ad));
                    // Only pattern 2 carries video; an unloaded video is preloaded so that a later
                    // bind can attach it.
                    if (ad.getAdPatternType() == 2) {
                        if (ad.isVideoLoaded()) {
                            // 视频已加载，绑定到媒体视图
                            ((AdNative2Image2Text) adView).bindMediaView(ad, true, false, autoPlay);
                        } else {
                            ad.preLoadVideo();
                        }
                    }
                } else {
                    //生成视图失败
                    NSLog.e("NativeMediaRecyclerAdapter", "生成视图失败", new Exception("不支持的类型:" + ad.getAdPatternType()));
                }
            } catch (Exception e) {
                // On an exception the frame may be left empty or only partly filled; the holder
                // still displays.
                NSLog.e("NativeMediaRecyclerAdapter", "生成视图失败", e);
            }
        }else{
            // Content holders come from createViewHolder, so the subclass binds its own holder
            // type.
            bindToViewHolder(holder,position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ad types get a bare FrameLayout built from the adapter's context, without the parent's
        // layout params; all other types are delegated to the subclass.
        if (ListContentType.values()[viewType] == ListContentType.TYPE_AD) {
            FrameLayout frameLayout = new FrameLayout(context);
            return new AdViewHolder(frameLayout);
        } else {
            return createViewHolder(parent);
        }
    }

    /**
     * Unboxes the Integer tag set at bind time; a failed cast or any other exception is printed
     * and the click does nothing.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                try {
                    int position = (int) view.getTag();
                    removeItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Ignores out-of-range positions. notifyItemRemoved animates the removal, and the range change
     * rebinds every remaining row so the button tags match the new positions. For example,
     * removing position 2 from six items leaves five, and rows 0 to 4 are rebound.
     */
    private void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * Casts its view, which is the FrameLayout that onCreateViewHolder creates for ad types.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frameLayout;

        public AdViewHolder(View view) {
            super(view);
            this.frameLayout = (FrameLayout) view;
        }
    }

    /**
     * Forwards a click on the whole ad view to the ad with that view; a null ad is ignored.
     */
    class AdClick implements View.OnClickListener {
        private NativeMediaADData ad;

        private AdClick(NativeMediaADData ad) {
            this.ad = ad;
        }

        @Override
        public void onClick(View view) {
            if (ad != null) {
                ad.onClicked(view);
            }
        }
    }

    /**
     * Destroys every non-null ad in the map; the ad objects remain in the items list.
     */
    public void onDestroy() {
        if (adsByPosition != null) {
            //释放广告资源
            Collection<NativeMediaADData> ads = adsByPosition.values();
            for (NativeMediaADData ad : ads) {
                if (ad != null) {
                    ad.destroy();
                }
            }
        }
    }

    /**
     * Restarts each ad recorded by the latest onStop; the list is kept after this call.
     */
    public void onResume() {
        if (pausedVideoAds != null && pausedVideoAds.size() > 0) {
            for (NativeMediaADData ad : pausedVideoAds) {
                if (ad != null) {
                    ad.play();//继续播放之前暂停的视频
                }
            }
        }
    }

    /**
     * Handles only a RecyclerView. With a LinearLayoutManager, only map keys between the first and
     * last visible positions inclusive are passed on. For example, with visible rows 4 to 7, key 6
     * is passed and key 2 is not.
     */
    public void onScroll(View listView) {
        if (listView != null && listView instanceof RecyclerView) {
            RecyclerView view = (RecyclerView) listView;
            RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                if (adsByPosition != null) {
                    Set<Integer> ids = adsByPosition.keySet();
                    for (int id : ids) {
                        NativeMediaADData mADItem = adsByPosition.get(id);
                        if (id >= firstVisibleItemPosition && id <= lastVisibleItemPosition) {
                            // 检查是否需要控制广告视频的状态
                            if (mADItem != null && mADItem.isVideoAD() && mADItem.isVideoLoaded()) {
                                mADItem.onScroll(id, view);
                            }
                        }
                    }
                }
            } else {
                // Other layout managers give no visible range here, so every loaded video ad in
                // the map receives onScroll whatever its position.
                if (adsByPosition != null) {
                    Set<Integer> ids = adsByPosition.keySet();
                    for (int id : ids) {
                        NativeMediaADData mADItem = adsByPosition.get(id);
                        // 检查是否需要控制广告视频的状态
                        if (mADItem != null && mADItem.isVideoAD() && mADItem.isVideoLoaded()) {
                            mADItem.onScroll(id, view);
                        }
                    }
                }
            }
        }
    }

    /**
     * A new paused list is made on each call, so only pattern-2 ads that were playing and were
     * stopped by this call are restarted by onResume.
     */
    public void onStop() {
        if (adsByPosition != null) {
            Iterator<Integer> ids = adsByPosition.keySet().iterator();
            pausedVideoAds = new ArrayList<>();
            while (ids.hasNext()) {
                int position = ids.next();
                NativeMediaADData data = adsByPosition.get(position);
                if (data != null && data.getAdPatternType() == 2) {
                    if (data.isPlaying()) {
                        // 暂停视频播放
                        data.stop();
                        pausedVideoAds.add(data);
                    }
                }
            }
        }
    }

    /**
     * @param adsByPosition    广告集合
     * @param buttonsEnabled   是否显示删除按钮
     * @param autoPlayForVideo 未使用
     */
    public void setAdPosition(Map<Integer, NativeMediaADData> adsByPosition, boolean buttonsEnabled, boolean autoPlayForVideo) {
        // Stored before the empty check, so the button setting applies to later binds even when
        // there is no content.
        this.buttonsEnabled = buttonsEnabled;
        // With no content, the map is neither kept nor inserted, and only a refresh is issued.
        if (items == null || items.size() == 0) {
            notifyDataSetChanged();//刷新数据
            return;
        }
        this.adsByPosition = adsByPosition;
        if (this.adsByPosition != null) {
            // Starting at 1 with the test <= 3 allows a preload for the first three pattern-2 ads
            // in the map's iteration order.
            int videoCount = 1;
            // Each insertion shifts later items, and the bound check uses the growing size. For
            // example, with [A,B,C] and keys 0 then 2: after the first insert [X,A,B,C], then
            // [X,A,Y,B,C].
            for (Integer position : this.adsByPosition.keySet()) {
                if (position >= 0 && position < items.size()) {
                    if (this.adsByPosition.get(position) != null) {
                        items.add(position, this.adsByPosition.get(position));
                        //最多预加载3个视频
                        if (this.adsByPosition.get(position).getAdPatternType() == 2) {
                            if (videoCount <= 3) {
                                this.adsByPosition.get(position).preLoadVideo();
                                videoCount++;
                            }
                        }
                    }
                }
            }
            // One full refresh covers all insertions, instead of per-item notifications.
            notifyDataSetChanged();//刷新数据
        }
    }


    /**
     * Clears the previously held list unless it is the one passed in, which empties the caller's old
     * list too, then keeps the new list by reference without notifying the view.
     */
    public void setData(List items) {
        if (this.items != items) {
            this.items.clear();
        }
        // Ads inserted by setAdPosition and rows removed by the ad button from then on change this
        // caller-owned list.
        this.items = items;
    }

}
