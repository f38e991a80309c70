/*
 * Stores a from and a to screen name and tells whether a given pair matches both exactly.
 */
package com.ixtenix.ads.models;

/**
 * A screen change (from, to) on which the grid allows an interstitial.
 */
public class InterstitialTransition {

    private String mTransitionFrom;
    private String mTransitionTo;

    public void setTransitionFrom(String transitionFrom) {
        mTransitionFrom = transitionFrom;
    }

    public void setTransitionTo(String transitionTo) {
        mTransitionTo = transitionTo;
    }

    public boolean transitionEqualsTo(String transitionFrom, String transitionTo) {
        // Direction matters and unset fields never match: a stored ("menu", "game") matches only
        // ("menu", "game"), and a null argument gives false.
        return mTransitionFrom != null && mTransitionFrom.equals(transitionFrom)
                && mTransitionTo != null && mTransitionTo.equals(transitionTo);
    }
}
