/*
 * Gives callers a dialog's content view and ways to cancel or close it.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.view.View;

/**
 * Content of an O7 dialog.
 */
public interface O7DialogInterface {

    View getDialogView();

    void cancel();

    void dismiss();
}
