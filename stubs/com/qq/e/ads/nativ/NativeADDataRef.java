package com.qq.e.ads.nativ;

import android.view.View;

/** Stand-in for the GDT ad SDK (com.qq.e): an ad of the older native API. */
public interface NativeADDataRef {
    void onClicked(View view);
}
