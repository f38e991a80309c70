package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

/** Stand-in for the GDT ad SDK (com.qq.e): the playing of a bound native video. */
public interface MediaListener {
    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();

    void onVideoError(AdError error);
}
