package standin.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.ads.adapters.BannerAdapter;

/**
 * Stand-in adapter for the banner network "StandInBanner" (see StandInAdNetwork): a load fills
 * while its placement has stock; the banner is a view in the game's container until hide().
 */
public class StandInBannerAdapter extends BannerAdapter<StandInAdNetwork.Params> {
    private View mBanner;

    public StandInBannerAdapter(Context context) {
        super(context, "StandInBanner");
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
        hide();
        mBanner = StandInAdNetwork.creative(activity, "StandIn banner " + getPlacementId(), "#FF00796B", this);
        getContainer().addView(mBanner);
        onAdShowSuccess();
    }

    @Override
    public void hide() {
        if (mBanner != null) {
            ((ViewGroup) mBanner.getParent()).removeView(mBanner);
            mBanner = null;
        }
    }
}
