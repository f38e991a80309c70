package host;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListListener;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADNativeExpressListListener;
import com.calvoria.ij.h.ADNativeExpressListener;
import com.calvoria.ij.h.ADNativeMediaListListener;
import com.calvoria.ij.h.ADNativeMediaListener;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.widget.NativeMediaBaseAdapter;
import com.calvoria.ij.h.widget.NativeMediaRecyclerAdapter;
import com.calvoria.ij.interstitial.NativeCustomAd;
import com.calvoria.ij.interstitial.NativeCustomAd3;
import com.calvoria.ij.interstitial.NativeCustomListAd;
import com.calvoria.ij.interstitial.NativeExpressAd;
import com.calvoria.ij.interstitial.NativeExpressListAd;
import com.calvoria.ij.interstitial.NativeMediaAd;
import com.calvoria.ij.interstitial.NativeMediaAdList;
import com.calvoria.ij.interstitial.NativeMediaPaster;
import com.calvoria.ij.interstitial.RewardVideoNativeAd;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's own use of the ad SDK's native API (the game is not part of this
 * project): in the game activity it shows each native kind in turn in a container of its own, with
 * its own listeners, and keeps what they tell in events.
 */
public final class NativeAdsExample {
    public final List<String> events = new ArrayList<>();
    public final FrameLayout container;
    private final Activity game;

    public NativeAdsExample(Activity game) {
        this.game = game;
        container = new FrameLayout(game);
        game.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void show(View view) {
        container.removeAllViews();
        container.addView(view);
    }

    private ADNativeCustomListener customListener(final String kind) {
        return new ADNativeCustomListener() {
            public void onSuccess() { events.add(kind + " shown"); }
            public void onError(ADError error) { events.add(kind + " error " + error.getErrorMsg()); }
            public void onClose(int index, ViewGroup view) { events.add(kind + " closed"); }
        };
    }

    /** A native custom ad (GDT) in the container, which the player may close. */
    public NativeCustomAd3 custom() {
        return new NativeCustomAd3(game, -1, -2, container, true, true, 1, "GroupIndex", customListener("custom"));
    }

    /** A native custom ad of the own FAD ad server. */
    public NativeCustomAd fadCustom() {
        return new NativeCustomAd(game, -1, -2, container, true, true, 1, "GroupIndex", customListener("fad custom"));
    }

    /** A native express ad, rendered by the ad platform. */
    public NativeExpressAd express() {
        return new NativeExpressAd(game, -1, -2, container, true, false, 1, new ADNativeExpressListener() {
            public void onSuccess() { events.add("express shown"); }
            public void onError(ADError error) { events.add("express error " + error.getErrorMsg()); }
            public void onClose(com.qq.e.ads.nativ.NativeExpressADView view) { events.add("express closed"); }
        });
    }

    /** A native media (video) ad that plays in the container. */
    public NativeMediaAd media() {
        return new NativeMediaAd(game, container, true, true, false, 1, new ADNativeMediaListener() {
            public void onSuccess() { events.add("media shown"); }
            public void onError(ADError error) { events.add("media error " + error.getErrorMsg()); }
            public void onClose(int index, ViewGroup view) { events.add("media closed"); }
        });
    }

    /** A video paster: the ad's video plays before the game's own video, which then starts. */
    public NativeMediaPaster paster() {
        return new NativeMediaPaster(game, container, true, false, -1, new ADNativeMediaPasterListener() {
            public void onSuccess() { events.add("paster shown"); }
            public void onError(ADError error) { events.add("paster error " + error.getErrorMsg()); }
            public void onClose() { events.add("paster closed"); }
            public void onPlayStart() { events.add("paster playing"); }
            public void onPlayStop() { events.add("paster stopped"); }
            public void onPlayError(ADError error) { events.add("paster play error " + error.getErrorMsg()); }
            public void onPlayComplete() {
                events.add("paster complete");
                TextView video = new TextView(game);
                video.setText("the game's video");
                show(video);
            }
        });
    }

    private static List<String> rows() {
        return new ArrayList<>(Arrays.asList("row 1", "row 2", "row 3", "row 4"));
    }

    private TextView row(View convertView, Object item) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(game);
        view.setText(String.valueOf(item));
        return view;
    }

    /** Native video ads merged into the game's list, as a ListView and as a RecyclerView. */
    public NativeMediaAdList list() {
        NativeMediaAdList list = new NativeMediaAdList(game, new ADNativeMediaListListener() {
            public void onLoaded(List<NativeMediaADData> ads) {
                NativeMediaBaseAdapter listAdapter = new NativeMediaBaseAdapter(game) {
                    public View bindToViewHolder(int position, View convertView, ViewGroup parent) {
                        return row(convertView, getItem(position));
                    }
                };
                listAdapter.setData(rows());
                listAdapter.setAdPosition(Collections.singletonMap(1, ads.get(0)), true, false);
                ListView listView = new ListView(game);
                listView.setAdapter(listAdapter);
                final List<Object> recyclerRows = new ArrayList<Object>(rows());
                NativeMediaRecyclerAdapter recyclerAdapter = new NativeMediaRecyclerAdapter(game) {
                    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                        return new RecyclerView.ViewHolder(new TextView(game)) { };
                    }

                    public void bindToViewHolder(RecyclerView.ViewHolder holder, int position) {
                        row(holder.itemView, recyclerRows.get(position));
                    }
                };
                recyclerAdapter.setData(recyclerRows);
                recyclerAdapter.setAdPosition(Collections.singletonMap(2, ads.get(ads.size() - 1)), false, false);
                RecyclerView recyclerView = new RecyclerView(game);
                recyclerView.setLayoutManager(new LinearLayoutManager(game));
                recyclerView.setAdapter(recyclerAdapter);
                LinearLayout lists = new LinearLayout(game);
                lists.setOrientation(LinearLayout.VERTICAL);
                lists.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));
                lists.addView(recyclerView, new LinearLayout.LayoutParams(-1, 0, 1));
                show(lists);
                events.add("list " + ads.size());
            }

            public void onError(ADError error) { events.add("list error " + error.getErrorMsg()); }
        });
        list.loadAd(2);
        return list;
    }

    /** Native ads, and rendered native express ads, handed to the game for rows of its own. */
    public void gameRows() {
        new NativeCustomListAd(game, new ADNativeCustomListListener() {
            public void onLoaded(List<NativeADDataRef> ads) { events.add("custom rows " + ads.size()); }
            public void onError(ADError error) { events.add("custom rows error " + error.getErrorMsg()); }
        }).loadAd(2);
        new NativeExpressListAd(game, false, new ADNativeExpressListListener() {
            public void onLoaded(List<View> views) {
                LinearLayout rows = new LinearLayout(game);
                rows.setOrientation(LinearLayout.VERTICAL);
                for (View view : views) {
                    rows.addView(view);
                }
                show(rows);
                events.add("express rows " + views.size());
            }
            public void onClosed(com.qq.e.ads.nativ.NativeExpressADView view) { events.add("express row closed"); }
            public void onError(ADError error) { events.add("express rows error " + error.getErrorMsg()); }
        }).loadAd(2);
    }

    /** A reward video that falls back to a native video, played on the SDK's video screen. */
    public RewardVideoNativeAd reward() {
        final RewardVideoNativeAd[] ad = new RewardVideoNativeAd[1];
        ad[0] = new RewardVideoNativeAd(game, "RewardNative", new ADRewardListener() {
            public void onSuccess() { events.add("reward loaded " + ad[0].showAd()); }
            public void onError(ADError error) { events.add("reward error " + error.getErrorMsg()); }
            public void onClose() { events.add("reward closed"); }
            public void onReward() { events.add("rewarded"); }
        });
        ad[0].loadAd();
        return ad[0];
    }
}
