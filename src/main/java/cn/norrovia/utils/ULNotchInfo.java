/*
 * Holds one phone's notch and screen sizes as read-only values. There are no setters, so a change
 * needs a new object. ULNotchPhone keeps one instance and reads only the notch flag and the notch
 * height from it.
 */
package cn.norrovia.utils;

/**
 * A phone's screen and notch (cutout) sizes in pixels, as the login plugin reports them. The
 * default is a screen without a notch.
 */
public class ULNotchInfo {
    private boolean isNotchScreen;
    private String brand;
    private int screenWidth;
    private int screenHeigh;
    private int notchWidth;
    private int notchHeigh;

    public ULNotchInfo() {
        // Brand "unknown" with every size 0 and no notch, so margins derived from it are all zero.
        this(false, "unknown", 0, 0, 0, 0);
    }

    public ULNotchInfo(boolean isNotchScreen, String brand, int screenWidth, int screenHeigh, int notchWidth, int notchHeigh) {
        this.isNotchScreen = isNotchScreen;
        this.brand = brand;
        this.screenWidth = screenWidth;
        this.screenHeigh = screenHeigh;
        this.notchWidth = notchWidth;
        this.notchHeigh = notchHeigh;
    }

    public boolean isNotchScreen() {
        return isNotchScreen;
    }

    public String getBrand() {
        return brand;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeigh() {
        return screenHeigh;
    }

    public int getNotchWidth() {
        return notchWidth;
    }

    public int getNotchHeigh() {
        return notchHeigh;
    }
}
