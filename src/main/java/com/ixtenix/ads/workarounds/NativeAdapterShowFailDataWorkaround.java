/*
 * Returns the given event params unchanged for every adapter; the two public static flags start
 * false, and this class never changes them.
 */
package com.ixtenix.ads.workarounds;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.O7EventParams;

public class NativeAdapterShowFailDataWorkaround {

    public static boolean imageListEmpty = false;

    public static boolean contentAndInstallAppNull = false;

    public static O7EventParams checkIfSpecificProviderAndReturnParamsWithData(BaseAdapter adapter, O7EventParams param) {
        return param;
    }
}
