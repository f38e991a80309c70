package com.ixtenix.ads.utils.s2s;

/**
 * Interface for obtaining different information about device screen size, density etc.
 */
public interface DeviceSizeProvider {

    /**
     * Return screen width in pixels
     * 
     * @return screen width in pixels.
     */
    public int getScreenWidth();

    /**
     * Return screen height in pixels
     * 
     * @return screen height in pixels.
     */
    public int getScreenHeight();

    /**
     * Return screen width in logical pixels.
     * 
     * @return screen width in logical pixels.
     */
    public int getScreenWidthLP();

    /**
     * Return screen height in logical pixels.
     * 
     * @return screen height in logical pixels.
     */
    public int getScreenHeightLP();

    /**
     * Return screen density of physical screen in dpi.
     * 
     * @return screen density in dpi.
     */
    public float getDPI();
}
