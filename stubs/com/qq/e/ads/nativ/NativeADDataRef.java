package com.qq.e.ads.nativ;

import android.view.View;

/** Stand-in for the GDT ad SDK (com.qq.e): an ad of the older native API. */
public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getImgUrl();

    boolean isAPP();

    int getAPPStatus();

    void onExposured(View view);

    void onClicked(View view);
}
