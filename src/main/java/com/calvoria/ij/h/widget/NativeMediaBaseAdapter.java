/*
 * Merges native ad objects into a ListView's item list and renders them next to content rows drawn
 * by a subclass. The caller sets the content list with setData, then passes a position-to-ad map
 * to setAdPosition, which inserts each ad into that same list and starts some video preloads.
 * getView routes each row by whether its item is an ad: ad rows are built here from the ad's
 * pattern type, and content rows go to bindToViewHolder. The host forwards scroll and lifecycle
 * events to onScroll, onStop, onResume and onDestroy so that video ads in the map are driven,
 * paused, resumed and released.
 */
package com.calvoria.ij.h.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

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
public abstract class NativeMediaBaseAdapter extends BaseAdapter {
    private Context context;
    /**
     * One list holds both content objects and ad objects; the count, the positions and the view
     * type of every row all come from it.
     */
    private List items = new ArrayList();
    /**
     * Keys are the positions requested in setAdPosition; the map is kept after insertion and is
     * what isAd, onScroll, onStop and onDestroy read, not the items list.
     */
    private Map<Integer, NativeMediaADData> adsByPosition;
    private boolean autoPlay;
    /**
     * Set by setAdPosition and read each time an ad view is built, so a change only shows on ads
     * rendered afterwards.
     */
    private boolean buttonsEnabled;
    /**
     * Rebuilt by each onStop with the ads it stopped, and read by onResume to restart them.
     */
    private List<NativeMediaADData> pausedVideoAds;

    public NativeMediaBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Guards against a null list, which setData will store if given one.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns an ordinal of ListContentType; getViewTypeCount reports the number of constants,
        // so every value returned here is inside the range ListView requires.
        return items.get(position) instanceof NativeMediaADData ? ListContentType.TYPE_AD.ordinal() : ListContentType.TYPE_DATA.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ListContentType.values().length;
    }

    /**
     * 更新视图
     *
     * @param itemView
     */
    public abstract View bindToViewHolder(int position, View itemView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Converts the ordinal back to the enum constant; ad rows ignore convertView, so each
        // request for an ad position creates a new view.
        if (ListContentType.values()[getItemViewType(position)] == ListContentType.TYPE_AD) {
            View adView = createAdView(position);
            return adView;
        } else {
            // Content rows receive convertView, which ListView only offers from views of the same
            // type, so the subclass never gets an ad view to reuse.
            View adView = bindToViewHolder(position, convertView, parent);
            return adView;
        }
    }

    /**
     * Chooses a layout by getAdPatternType: 3 gives the three-image view, 1 or 2 the
     * image-and-text view, 4 the icon-and-text view. Any other value leaves adView null, logs it
     * and returns null. Any exception is logged and whatever view was built up to that point,
     * possibly null, is returned.
     */
    private View createAdView(int position) {
        View adView = null;
        try {
            NativeMediaADData ad = (NativeMediaADData) items.get(position);
            if (ad.getAdPatternType() == 3) {
                AdNative3Image mNativeAd3PicView = new AdNative3Image(context);
                // 设置广告内容相关视图
                mNativeAd3PicView.setText(ad.getDesc());
                mNativeAd3PicView.setTitle(ad.getTitle());
                mNativeAd3PicView.setImages(ad.getImgList());
                mNativeAd3PicView.buttonView.setVisibility(buttonsEnabled ? View.VISIBLE : View.GONE);
                // Stores the adapter position at render time; buttonClickListener reads it back to
                // know which row to remove.
                mNativeAd3PicView.buttonView.setTag(position);
                mNativeAd3PicView.buttonView.setOnClickListener(buttonsEnabled ? buttonClickListener : null);
                adView = mNativeAd3PicView;
            } else if (ad.getAdPatternType() == 1 || ad.getAdPatternType() == 2) {
                AdNative2Image2Text adNative2Image2Text = new AdNative2Image2Text(context);
                adNative2Image2Text.setTitle(ad.getTitle());
                adNative2Image2Text.setText(ad.getDesc());
                adNative2Image2Text.setMediaImage(ad.getImgUrl());
                adNative2Image2Text.setLogoImage(ad.getIconUrl());
                // Starts with the static image visible and the media view hidden; for pattern 2
                // with a loaded video, bindMediaView below attaches the video.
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
                // Exposure is reported every time the row is built, which is every time ListView
                // asks getView for this position.
                ad.onExposured(adView);
                adView.setOnClickListener(new AdClick(ad));
                // Only pattern 2 carries video; if it is not loaded yet, a preload is requested so
                // that a later render can bind it.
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
            NSLog.e("NativeMediaRecyclerAdapter", "生成视图失败", e);
        }
        return adView;
    }

    /**
     * Unboxes the Integer tag set when the ad view was built; a failed cast or any other exception
     * is printed and the click does nothing.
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
     * Out-of-range positions are ignored. Removal shifts every later item up by one, and the full
     * refresh rebuilds the ad views so their button tags get the new positions.
     */
    private void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Casts the given view, so only a FrameLayout may be passed in.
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
     * Answers from the map keys, not from the items list. For example, after setAdPosition with a
     * map {2: ad}, isAd(2) is true and isAd(3) is false.
     */
    public boolean isAd(int position) {
        return adsByPosition != null && adsByPosition.get(position) != null;
    }

    /**
     * Calls destroy on every non-null ad in the map; the ad objects stay in the items list.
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
     * Plays each ad recorded by the latest onStop; the list is not cleared here.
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
     * Handles only a ListView. For each map key between the first and last visible positions
     * inclusive, a loaded video ad gets onScroll with its key and the list. For example, with
     * visible rows 3 to 8, key 5 is passed on and key 9 is skipped.
     */
    public void onScroll(View listView) {
        if (listView != null && listView instanceof ListView) {
            ListView view = (ListView) listView;
            int lastVisibleItemPosition = view.getLastVisiblePosition();
            int firstVisibleItemPosition = view.getFirstVisiblePosition();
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
        }
    }

    /**
     * Replaces the paused list on each call, so onResume only restarts ads that this call stopped:
     * pattern-2 ads that were playing.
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
        // Stored before the empty check, so the button setting takes effect even when there is no
        // content yet.
        this.buttonsEnabled = buttonsEnabled;
        // With no content, the map is neither stored nor inserted, and only a refresh happens.
        if (items == null || items.size() == 0) {
            notifyDataSetChanged();//刷新数据
            return;
        }
        this.adsByPosition = adsByPosition;
        if (this.adsByPosition != null) {
            // Starting at 1 with the test <= 3 allows a preload for the first three pattern-2 ads
            // met in the map's iteration order.
            int videoCount = 1;
            // Each insertion shifts later items, and the bound check uses the growing size. For
            // example, with items [A,B,C] and keys 0 then 2 in that order: after the first insert
            // [X,A,B,C], then [X,A,Y,B,C].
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
            // A single refresh covers all the insertions.
            notifyDataSetChanged();//刷新数据
        }
    }

    /**
     * Clears the list held before when it is a different instance, which empties the caller's
     * previous list too, then keeps the new list by reference; no refresh is triggered here.
     */
    public void setData(List items) {
        if (this.items != items) {
            this.items.clear();
        }
        // From here on, ads inserted by setAdPosition and rows removed by the ad button change
        // this caller-owned list.
        this.items = items;
    }

}
