/*
 * Template base class for overlay views. The public show, hide and onBackPressed keep a shown flag
 * and call the subclass hooks only when the state actually changes. show asks canShowInternal
 * first and calls cancelInternal instead when it refuses. The dialog is only stored here, for
 * subclasses to use.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Dialog;

/**
 * Life cycle of a view shown over the game (grid, news, interstitial): show, hide and back,
 * optionally inside a dialog. Subclasses do the view work in the *Internal methods.
 */
public abstract class AbstractSoftViewHelper {

    private boolean shown;
    private Dialog dialog;

    public void show() {
        // Repeated calls are ignored while shown, so showInternal runs once per visible period.
        if (shown) {
            return;
        }
        if (!canShowInternal()) {
            cancelInternal();
            return;
        }
        // The flag is set before showInternal, so isShown already reports true while the view is
        // being shown.
        shown = true;
        showInternal();
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        hideInternal();
    }

    public boolean isShown() {
        return shown;
    }

    public boolean onBackPressed() {
        // Returns false while hidden without asking the subclass, so the back press is left to
        // other handlers.
        return shown && onBackPressedInternal();
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    protected abstract void showInternal();

    protected abstract void hideInternal();

    protected abstract boolean canShowInternal();

    protected abstract void cancelInternal();

    protected abstract boolean onBackPressedInternal();

    public abstract void onBannerHeightChange(int bannerHeightInPx);
}
