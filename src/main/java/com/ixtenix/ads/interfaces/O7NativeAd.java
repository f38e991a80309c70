package com.ixtenix.ads.interfaces;

public interface O7NativeAd extends O7Ad {
}
