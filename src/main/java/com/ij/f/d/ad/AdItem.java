/*
 * Describes one loaded ad. Implementations provide only the abstract getters, onClick and
 * reportExposure. The default methods are aliases that forward to these, so every name gives the
 * same click or exposure report.
 */
package com.ij.f.d.ad;

/**
 * One loaded FAD ad. Its users call the click and exposure reports under several names.
 */
public interface AdItem {
    String getAdCode();

    int getAdType();

    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    int getActionType();

    String getActionUrl();

    void onClick();

    void reportExposure();

    default String getImage() {
        return getImgUrl();
    }

    default void onClicked() {
        onClick();
    }

    default void onExposed() {
        reportExposure();
    }

    default void onExposured() {
        reportExposure();
    }
}
