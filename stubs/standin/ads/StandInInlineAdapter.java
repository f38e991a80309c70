package standin.ads;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.adapters.InlineBannerAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.nativeads.GameAdFetchResult;
import com.ixtenix.ads.nativeads.GameAdsInfo;

/**
 * Stand-in adapter for the inline banner network "StandInInline" (see StandInAdNetwork): a fetch
 * for a pod fills while its placement has stock, and the ad's texts go to the game's
 * GameAdCallback, which draws the banner itself.
 */
public class StandInInlineAdapter extends InlineBannerAdapter<StandInAdNetwork.Params> {

    public StandInInlineAdapter(Context context) {
        super(context, "StandInInline", O7AdType.GAME_AD_INLINE_BANNER);
    }

    @Override
    protected StandInAdNetwork.Params newGridParams() {
        return new StandInAdNetwork.Params();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placementId;
    }

    @Override
    protected void doFetch(final Activity activity, final String id) {
        StandInAdNetwork.post(new Runnable() {
            @Override
            public void run() {
                GameAdsInfo info = new GameAdsInfo();
                info.id = id;
                if (StandInAdNetwork.hasStock(getPlacementId())) {
                    info.type = "StandInInline";
                    info.title = "StandIn inline banner " + getPlacementId();
                    info.btnText = "Open";
                    onFetchComplete(activity, GameAdFetchResult.LOADED, info);
                } else {
                    onFetchComplete(activity, GameAdFetchResult.NO_FILL, info);
                }
            }
        });
    }

    @Override
    protected void doShow(Activity activity, String id) {
    }

    @Override
    protected void doClick(Activity activity, String id) {
    }
}
