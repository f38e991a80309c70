package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the TT ad SDK (com.bytedance.sdk.openadsdk, an outside ad SDK and its servers): the ad manager. */
public final class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
