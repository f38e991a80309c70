/*
 * Adapts the downloader's generic dialog-builder interface onto the app's own dialog provider.
 * createDialogBuilder returns a builder that gathers the message, the title, the button texts and
 * the listeners into a DownloadAlertDialogInfo.Builder, resolving string resource ids through the
 * supplied context. Its show() installs a bridge from the provider's click callbacks back to the
 * standard DialogInterface listeners. It then asks AppSettings' dialog provider to display the
 * built info and wraps the returned AlertDialog so that callers can query or re-show it. Both
 * feature switches report enabled, and initialisation does nothing.
 */
package com.ss.android.downloadlib.event;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ss.android.download.api.model.DownloadAlertDialogInfo;
import com.ss.android.downloadlib.manager.AppSettings;
import com.ss.android.socialbase.appdownloader.depend.AlertDialogBuilder;
import com.ss.android.socialbase.appdownloader.depend.DownloadAlertDialog;
import com.ss.android.socialbase.appdownloader.depend.DownloadUiFactory;

public final class DialogFactory implements DownloadUiFactory {

    @Override
    public final boolean isCustomStyleEnabled() {
        return true;
    }

    @Override
    public final boolean isDialogEnabled() {
        return true;
    }

    @Override
    public final void onInit() {

    }

    @Override
    public final AlertDialogBuilder createDialogBuilder(final Context context) {
        // Each call returns a fresh builder bound to this context. Texts are copied into the info
        // only when show() calls build(), so set them first; the listeners are read later, when a
        // click actually arrives.
        return new AlertDialogBuilder() {

            // Accumulates the texts and, in show(), the click bridge; every setter returns this so
            // calls can be chained.
            private DownloadAlertDialogInfo.Builder builder = new DownloadAlertDialogInfo.Builder(context);
            private DialogInterface.OnClickListener positiveListener;
            private DialogInterface.OnClickListener negativeListener;
            private DialogInterface.OnCancelListener cancelListener;

            @Override
            public final AlertDialogBuilder setMessage(String message) {
                this.builder.message = message;
                return this;
            }

            @Override
            public final AlertDialogBuilder setTitle(int titleId) {
                // The string is resolved immediately, so an unknown resource id throws
                // Resources.NotFoundException here rather than at show().
                this.builder.title = context.getResources().getString(titleId);
                return this;
            }

            @Override
            public final AlertDialogBuilder setNegativeButton(int titleId, DialogInterface.OnClickListener negativeListener) {
                this.builder.negativeBtnText = context.getResources().getString(titleId);
                // The listener is kept outside the info builder; the bridge installed by show()
                // forwards clicks to it.
                this.negativeListener = negativeListener;
                return this;
            }

            @Override
            public final AlertDialogBuilder setPositiveButton(int titleId, DialogInterface.OnClickListener positiveListener) {
                this.builder.positiveBtnText = context.getResources().getString(titleId);
                this.positiveListener = positiveListener;
                return this;
            }

            @Override
            public final AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
                this.cancelListener = cancelListener;
                return this;
            }

            @Override
            public final DownloadAlertDialog show() {
                // Forwards -1 and -2, the values of DialogInterface.BUTTON_POSITIVE and
                // BUTTON_NEGATIVE, so listeners receive the usual which argument; a button without
                // a listener makes its click a no-op.
                this.builder.clickListener = new DownloadAlertDialogInfo.OnDialogClickListener() {
                    @Override
                    public final void onPositiveClick(DialogInterface dialog) {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, -1);
                        }
                    }

                    @Override
                    public final void onNegativeClick(DialogInterface dialog) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, -2);
                        }
                    }

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (cancelListener != null) {
                            cancelListener.onCancel(dialog);
                        }
                    }
                };
                // A null dialog from the provider is tolerated, because the wrapper checks for
                // null before each call.
                AlertDialog dialog = AppSettings.getDialogProvider().showAlertDialog(builder.build());
                return new DialogWrapper(dialog);
            }
        };
    }

    /**
     * Null-tolerant handle around the provider's dialog: with no dialog, isShowing reports false
     * and show does nothing.
     */
    static final class DialogWrapper implements DownloadAlertDialog {

        private AlertDialog dialog;

        public DialogWrapper(AlertDialog dialog) {
            this.dialog = dialog;
            // The constructor shows the dialog right away, so the handle returned from the
            // builder's show() is already displayed.
            show();
        }

        @Override
        public final boolean isShowing() {
            if (dialog != null) {
                return dialog.isShowing();
            }
            return false;
        }

        @Override
        public final void show() {
            if (dialog != null) {
                dialog.show();
            }
        }
    }

}
