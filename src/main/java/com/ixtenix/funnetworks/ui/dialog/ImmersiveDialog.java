/*
 * Shows a dialog over an activity that hides its system bars. The window is added as
 * non-focusable, then the owner's current system UI visibility is copied onto its own decor view,
 * and only then is it made focusable so it can take input.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Dialog that keeps the owner activity's full-screen (immersive) system UI while it shows.
 */
public class ImmersiveDialog extends Dialog {

    public ImmersiveDialog(Context context) {
        super(context);
    }

    public ImmersiveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        Activity owner = getOwnerActivity();
        // With no owner activity there are no visibility flags to copy, so the dialog shows as a
        // plain dialog.
        if (owner == null) {
            super.show();
            return;
        }
        // not focusable while showing, so the system bars do not come back
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        getWindow().getDecorView().setSystemUiVisibility(
                owner.getWindow().getDecorView().getSystemUiVisibility());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
