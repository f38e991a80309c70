package com.ixtenix.promo.news;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

/**
 * Auto news soft view helper
 *
 * Class handles showing/hiding automatic news.
 *
 */
public abstract class AutoNewsSoftViewHelper extends AbstractSoftViewHelper {

    protected Activity main;
    private int includeID;

    /* SUBCLASSES SHOULD OVERRIDE METHOD 'hideImpl' IF SOMETHING MORE NEEDS TO HAPPEN ON HIDING CALL */

    /**
     * Constructor.
     * @param main      Activity for views.
     * @param includeID View id ref for the news.
     */
    public AutoNewsSoftViewHelper(Activity main, int includeID) {
        super();
        this.main = main;
        this.includeID = includeID;
    }

    @Override
    protected void showInternal() {
        // The container is looked up on every show, so nothing is shown when the activity's layout
        // has no view with this id.
        ViewGroup gridTopLevel = (ViewGroup)this.main.findViewById(includeID);
        if (gridTopLevel == null) {
            return;
        }
        
        // avoid sending touch events to lower game views
        gridTopLevel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps on the news from reaching the game views
                // underneath.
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
        }
    }

    @Override
    protected boolean canShowInternal() {
        return true;
    }

    @Override
    protected void cancelInternal() {
    }

    @Override
    protected boolean onBackPressedInternal() {
        // Back goes through the subclass hide so any extra work it does on hiding also runs here.
        hideImpl();
        // Returning true marks the back press as handled.
        return true;
    }

    @Override
    public void onBannerHeightChange(int bannerHeightInPx) {
    }

    /**
     * Hide grid when back is pressed.
     */
    public abstract void hideImpl();
}
