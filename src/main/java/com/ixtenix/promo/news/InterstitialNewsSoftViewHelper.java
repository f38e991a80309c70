package com.ixtenix.promo.news;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

/**
 * Interstitial news soft view helper
 *
 * Class handles showing and hiding of the interstitial news.
 *
 */
public abstract class InterstitialNewsSoftViewHelper extends AbstractSoftViewHelper {

	private int includeID;
	protected Activity main;
	
	/**
	 * Constructor.
	 * @param main      Activity for views.
	 * @param includeID Id ref for the main scroller view.
	 */
	public InterstitialNewsSoftViewHelper(Activity main, int includeID) {
		super();
		this.main = main;
		this.includeID = includeID;
	}

	@Override
	protected boolean canShowInternal() {
		return true;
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

		// The touch listener is set again on every show; the new one replaces the earlier one.
		gridTopLevel.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideInternal() {
		ViewGroup gridTopLevel = (ViewGroup)this.main.findViewById(includeID);
	}

    @Override
    public void hide() {
        super.hide();

        // Runs after the base hide, so the provider is told about the close even when nothing was
        // visible.
        NewsProvider.willClose();
    }

	@Override
	protected void cancelInternal() {
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Back goes through the subclass hide and returns true, marking the press as handled.
		hideImpl();
		return true;
	}

	@Override
	public void onBannerHeightChange(int bannerHeightInPx) {
	}

	/**
	 * Hide the news when back is pressed.
	 */
	public abstract void hideImpl();
}
