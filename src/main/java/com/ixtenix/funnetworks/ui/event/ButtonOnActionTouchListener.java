/*
 * Turns raw touches on a view into press and release callbacks. Subclasses override onPress and
 * onRelease, and an onPress override must call super to keep the pressed look.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for image buttons: pressed state while touched, onRelease when the finger is
 * lifted inside the view.
 */
public class ButtonOnActionTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPress(v, event);
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // A release counts only inside the view's bounds, in local coordinates: on a
                // 100×40 view, lifting at x=120 clears the pressed state but skips onRelease.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth()
                        && event.getY() <= v.getHeight()) {
                    onRelease(v, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                break;
        }
        return true;
    }

    public void onPress(View v, MotionEvent event) {
        v.setPressed(true);
    }

    public void onRelease(View v, MotionEvent event) {
    }
}
