package standin.ads;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Stand-in adapter for the interstitial network "StandInInterstitial" (see StandInAdNetwork): a
 * load fills while its placement has stock; the ad shows full screen and reports show, click and
 * close.
 */
public class StandInInterstitialAdapter extends FullpageAdapter<StandInAdNetwork.Params> {

    public StandInInterstitialAdapter(Context context) {
        super(context, "StandInInterstitial", O7AdType.INTERSTITIAL);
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
    public void fetch(Activity activity) {
        StandInAdNetwork.load(this);
    }

    @Override
    public void show(Activity activity) {
        StandInAdNetwork.showFullScreen(activity, this, "StandIn interstitial " + getPlacementId(), "#FF1565C0");
    }
}
