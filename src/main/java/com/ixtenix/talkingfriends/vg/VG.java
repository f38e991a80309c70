/*
 * Only show has behaviour: it posts the given Runnable to the main looper. The constructors and
 * all other methods do nothing.
 */
package com.ixtenix.talkingfriends.vg;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.tracker.EventTracker;

public class VG {
    
    public interface VGCallback {}

    public VG(Activity activity, boolean adVerto) {
    	this(activity, adVerto, false);
    }
    
    public VG(Activity a, boolean adVerto, boolean doInit) {}

    public void initVG() {}

    public void reportVGButtonImpression() {}
    
    public void precacheAd() {}

    public void setEventTracker(EventTracker eventTracker) {}

    public void fetchAd() {}

    /**
     * Runs the provided {@link Runnable} on the main thread.
     */
    public void show(final Runnable runnable) {
    	// Uses a null trigger point, which the two-argument show does not read.
    	show(runnable, null);
    }

    /**
	 * Runs the provided {@link Runnable} on the main thread.
	 */
    public void show(final Runnable runnable, String triggerPoint) {
    	// The Handler is bound to the main looper, so the Runnable runs later on the main thread,
    	// even when show is called from that thread.
    	new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Both flags start out false, since no constructor assigns them.
     */
    public boolean isInDebugMode;
	public boolean showAds;
}
