package standin.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad networks that the stand-in grid names (StandInBanner, StandInInterstitial,
 * StandInVideo, StandInNative, StandInInline): outside ad services, not rebuilt. Their stock: a
 * placement in STOCKED fills, any other gets no ad. Answers come on the main looper; a creative is
 * a solid panel that names the ad.
 */
public final class StandInAdNetwork {
    /** Placements with an ad: the stand-in grid's placements. */
    public static final Set<String> STOCKED = new HashSet<>(Arrays.asList(
            "standin-banner", "standin-interstitial", "standin-video", "standin-native", "standin-inline"));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** An entry's grid params ("p"): the placement to ask the network for. */
    public static class Params extends BaseAdapter.GridParams {
        public String placementId;
    }

    private StandInAdNetwork() {
    }

    public static boolean hasStock(String placementId) {
        return STOCKED.contains(placementId);
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long ms) {
        MAIN.postDelayed(r, ms);
    }

    public static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    /** Answers the adapter's load: filled while its placement has stock, else no ad. */
    public static void load(final BaseAdapter adapter) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (hasStock(adapter.getPlacementId())) {
                    adapter.onAdLoadSuccess();
                } else {
                    adapter.onAdLoadFailed(O7LoadStatus.NO_FILL);
                }
            }
        });
    }

    /** The placeholder creative in the network's colour; a click on it is the ad's click. */
    public static TextView creative(Context context, String text, String color, final BaseAdapter adapter) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor(color));
        view.setMinHeight(120);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.onAdClicked();
            }
        });
        return view;
    }

    /**
     * A full-screen ad: the creative under a close control, in a dialog over the activity. Reports
     * the show, and a close by the control as a close without reward.
     */
    public static Dialog showFullScreen(Activity activity, final BaseAdapter adapter, String text, String color) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(24);
        panel.addView(close);
        panel.addView(creative(activity, text, color, adapter));
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(panel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                adapter.onAdClosed(false);
            }
        });
        dialog.show();
        adapter.onAdShowSuccess();
        return dialog;
    }
}
