package com.evlato.sdk;

/**
 * Stand-in for the outside plugin's page statistics class (Constants.TRACK_GA_CLASS_NAME). LoadClass
 * resolves it when the plugin loads; no job calls into it.
 */
public class TrackGA {
}
