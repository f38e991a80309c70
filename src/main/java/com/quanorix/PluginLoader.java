/*
 * Process-wide singleton holding the application context and a Handler on the main looper.
 * startLoading runs the load on the calling thread and then posts the outcome. The listener is
 * read only when the posted task runs.
 */
package com.quanorix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Loads the plugin: LoadClass.getObject resolves its classes and runs its init; the result goes to
 * the listener on the main looper, so a listener set right after startLoading still gets it.
 */
public class PluginLoader {
    private static PluginLoader sInstance;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LoaderListener mListener;

    private PluginLoader(Context context) {
        mContext = context;
    }

    public static synchronized PluginLoader getInstance(Context context) {
        if (sInstance == null) {
            // Keeping only the application context avoids holding on to an Activity passed in by
            // the caller.
            sInstance = new PluginLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setListener(LoaderListener listener) {
        mListener = listener;
    }

    public void startLoading() {
        boolean loaded;
        try {
            LoadClass.getObject(mContext);
            loaded = true;
        } catch (Exception e) {
            Log.i("LogUtils", "load plugin error : " + e.getMessage());
            loaded = false;
        }
        final boolean result = loaded;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when loading ends, so the last one
                // set before then wins. With no listener set, the result is dropped.
                if (mListener == null) {
                    return;
                }
                if (result) {
                    mListener.onLoadSuccess();
                } else {
                    mListener.onLoadFail();
                }
            }
        });
    }
}
