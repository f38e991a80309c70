package com.ixtenix.promo.news;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

/**
 * Manual news soft view helper
 *
 * Class handles showing and hiding of the manual news (News wall).
 *
 */
public abstract class ManualNewsSoftViewHelper extends AbstractSoftViewHelper{

    protected Activity main;

    // is non classic news enabled?
    protected boolean nonClassicEnabled;
    private int includeID;
    protected String placementId;

    /**
     * Constructor.
     * @param main      Activity for views.
     * @param includeID View id ref for the news.
     */
    public ManualNewsSoftViewHelper(Activity main, int includeID) {
        super();
        this.main = main;
        this.includeID = includeID;
    }

    @Override
    protected void showInternal() {
        ViewGroup gridTopLevel = (ViewGroup)this.main.findViewById(includeID);
        if (gridTopLevel == null) {
            return;
        }
        
        // avoid sending touch events to lower game views
        gridTopLevel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        gridTopLevel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideInternal() {
        ViewGroup gridTopLevel = (ViewGroup)this.main.findViewById(includeID);
        if (gridTopLevel != null) {
            gridTopLevel.setVisibility(View.GONE);
            // The non-classic flag is cleared only when the view exists; without a view it stays
            // set for the next show.
            nonClassicEnabled = false;
        }
    }

    @Override
    protected boolean canShowInternal() {
        // always return true
        return true;
    }

    @Override
    protected void cancelInternal() {
    }

    @Override
    protected boolean onBackPressedInternal() {
        hideImpl();
        return true;
    }

    /**
     * Show manual (non classic) news wall.
     * @param placement Placement id ref used in the news mapping.
     */
    public void showNonClassic(String placement) {
        // Flag and placement are set before show so that the show path already sees the
        // non-classic request.
        nonClassicEnabled = true;
        this.placementId = placement;
        show();
    }

    @Override
    public void onBannerHeightChange(int bannerHeightInPx) {
    }

    /**
     * Hide the news when back is pressed.
     */
    public abstract void hideImpl();
}
