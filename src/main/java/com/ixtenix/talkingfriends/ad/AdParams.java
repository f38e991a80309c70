/*
 * Holds per-network static settings in nested classes: a clips ID and test flag, an API key, and
 * background resource IDs.
 */
package com.ixtenix.talkingfriends.ad;

public interface AdParams {

    public class Flurry {
        public static String clipsID;
        public static boolean isTestMode;
    }

    class Bee7 {
        public static String apiKey;
    }

    class O7Offline {
        /* resources for main background */
        public static int[] bgndRes;
    }
}
