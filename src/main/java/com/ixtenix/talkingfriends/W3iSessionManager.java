/*
 * Deprecated session manager whose methods do nothing apart from getSessionID, which always
 * returns 0; post never runs the Runnable it is given.
 */
package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.AdManager;

@Deprecated
public class W3iSessionManager {

    public W3iSessionManager(AdManager.AdManagerCallback callback) {

    }

    public synchronized void enable() {

    }

    public synchronized void startSession() {

    }

    public synchronized void endSession() {

    }

    public long getSessionID() {
        return 0;
    }

    public synchronized void onResume() {

    }

    public synchronized void onPause() {

    }

    public void post(Runnable r) {

    }
}
