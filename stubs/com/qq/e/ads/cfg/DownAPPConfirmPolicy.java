package com.qq.e.ads.cfg;

/** Stand-in for the GDT ad SDK (com.qq.e): when to confirm an app download. */
public enum DownAPPConfirmPolicy {
    Default
}
