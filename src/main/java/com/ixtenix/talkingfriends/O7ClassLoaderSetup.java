/*
 * Holds a static init taking a Context, whose body performs no work.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;

public class O7ClassLoaderSetup {


    public static void init(Context context) {
    }
}
