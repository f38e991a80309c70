package standin.ads;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Stand-in adapter for the native ad network "StandInNative" (see StandInAdNetwork): a load fills
 * while its placement has stock; the ad shows full screen and reports show, click and close.
 */
public class StandInNativeAdapter extends BaseAdapter<StandInAdNetwork.Params> {

    public StandInNativeAdapter(Context context) {
        super(context, "StandInNative", O7AdType.NATIVE_AD);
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
        StandInAdNetwork.showFullScreen(activity, this, "StandIn native ad " + getPlacementId(), "#FFE65100");
    }
}
