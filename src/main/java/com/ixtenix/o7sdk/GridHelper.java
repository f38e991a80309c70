/*
 * Holds one process-wide copy of a grid JSON string and notifies registered listeners once it is
 * available. onGridDownloaded loads the string on a background thread and persists it to
 * SharedPreferences. onGridReady starts its own thread, waits while a load is running, falls back
 * to the persisted copy if nothing is in memory, then calls the registered callbacks. The volatile
 * mGridStillDownloading flag is what orders these two threads.
 */
package com.ixtenix.o7sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.ArrayList;
import java.util.List;

public class GridHelper {

    /**
     * Invoked on the worker thread started by onGridReady, not on the caller's thread, and only
     * when grid contents are non-null.
     */
    public interface GridHelperCallback {
        void onGridReady();
    }
    private static final String TAG = GridHelper.class.getSimpleName();

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static GridHelper mInstance = null;
    /**
     * Null until a download or the stored copy supplies it; volatile so writes made on worker
     * threads are seen by other threads.
     */
    private volatile String mGridFileContents;
    /**
     * True from the moment onGridDownloaded is called until its worker finishes, whether or not
     * the load succeeded.
     */
    private volatile boolean mGridStillDownloading = false;
    /**
     * Stays null until the first registration; read by onGridReady's worker thread.
     */
    private List<GridHelperCallback> mCallbackArray;

    public static GridHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GridHelper();
        }

        return mInstance;
    }

    public String getGridFileContents() {
        return mGridFileContents;
    }

    /**
     * Returns at once; loading and notification happen on a new thread, so callbacks can fire
     * after this method has returned.
     */
    void onGridReady(final Context context) {
        Thread init = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean successful = false;

                try {
                    // Polls every 300 ms; a download started after this loop exits is not waited
                    // for.
                    while(mGridStillDownloading) {
                        // Waiting for the download to finish
                        Thread.sleep(300);
                    }

                    // If the grid contents have not been loaded yet
                    if (mGridFileContents == null) {
                        // Only reached when memory holds nothing, so a fresh download always takes
                        // precedence over the stored copy.
                        SharedPreferences sharedPreferences = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE);

                        // Try reading the stored copy
                        mGridFileContents = sharedPreferences.getString("GridHelperGridJson", null);
                    }

                    if (mGridFileContents != null) {
                        successful = true;
                    } else {
                        Logger.debug(TAG, "Grid was not available.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(TAG, "Grid file reading error: " + ex.getMessage());
                }

                // When no grid could be found, no callback is called at all, not even with a
                // failure signal.
                if (successful && mCallbackArray != null && mCallbackArray.size() > 0) {
                    for(GridHelperCallback callback : mCallbackArray) {
                        callback.onGridReady();
                    }
                }
            }
        });

        init.start();
    }

    void onGridDownloaded(final Context context) {

        // Set before the thread starts so that an onGridReady call made right after this returns
        // already sees the flag and waits.
        mGridStillDownloading = true;

        Thread init = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean successful = false;

                try {
                    // The result replaces the in-memory copy even when it is null; onGridReady
                    // then falls back to the stored copy.
                    mGridFileContents = Util.retrieveData(context,"jsonResponse");

                    if (mGridFileContents != null) {
                        successful = true;
                        Logger.debug(TAG, "Grid file was read successfully.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.debug(TAG, "Grid file reading error: " + ex.getMessage());
                }

                if (successful) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("GridHelper", Context.MODE_PRIVATE);

                    // Store value so it can be read later in onGridReady
                    sharedPreferences.edit().putString("GridHelperGridJson", mGridFileContents).apply();
                }

                // Cleared on every path, including after an exception, so threads waiting in
                // onGridReady always stop polling.
                mGridStillDownloading = false;
            }
        });

        init.start();
    }

    /**
     * A callback that is equal to one already registered is ignored, so each listener is notified
     * once per onGridReady.
     */
    void registerGridHelperCallback(GridHelperCallback callback) {
        if (mCallbackArray == null) {
            mCallbackArray = new ArrayList<>();
        }

        if (!mCallbackArray.contains(callback)) {
            mCallbackArray.add(callback);
        }
    }

}
