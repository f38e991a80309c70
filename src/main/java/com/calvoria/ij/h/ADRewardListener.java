/*
 * onReward is separate from onClose, so closing a video does not by itself mean a reward was
 * granted.
 */
package com.calvoria.ij.h;

/**
 * Callbacks of a reward video.
 */
public interface ADRewardListener {
    void onSuccess();

    void onError(ADError error);

    void onClose();

    void onReward();
}
