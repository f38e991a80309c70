package standin.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Stand-in adapter for the rewarded video network "StandInVideo" (see StandInAdNetwork): a load
 * fills while its placement has stock; the video "plays" full screen for five seconds of the main
 * looper's clock and then closes with the reward; closed earlier, it closes without one.
 */
public class StandInVideoAdapter extends FullpageAdapter<StandInAdNetwork.Params> {
    private static final long PLAY_TIME = 5000;
    private Dialog mDialog;

    private final Runnable mPlayedToEnd = new Runnable() {
        @Override
        public void run() {
            // closed earlier by its close control: no reward
            if (mDialog.isShowing()) {
                mDialog.dismiss();
                onAdClosed(true);
            }
        }
    };

    public StandInVideoAdapter(Context context) {
        super(context, "StandInVideo", O7AdType.REWARDED);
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
        mDialog = StandInAdNetwork.showFullScreen(activity, this,
                "StandIn rewarded video " + getPlacementId(), "#FF6A1B9A");
        StandInAdNetwork.cancel(mPlayedToEnd);
        StandInAdNetwork.postDelayed(mPlayedToEnd, PLAY_TIME);
    }
}
