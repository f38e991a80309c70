package com.qq.e.comm.pi;

/** Stand-in for the GDT ad SDK (com.qq.e): what a rendered ad shows (its pattern: 1 image, 2 video). */
public interface AdData {
    int getAdPatternType();
}
