/*
 * Returns a new relative File with a fixed name on every call, never null.
 */
package com.ixtenix.talkingfriends.ad;

import android.support.annotation.NonNull;

import java.io.File;

public class S2STemplate {

    @NonNull
    public static File getTemplatesDir() {
        return new File("foo");
    }
}
