/*
 * Starts the app with PluginManager.getPlugin shadowed so that it gives null until installed is
 * set. It first checks the state a failed plugin load leaves behind: a notch width of 0, no login
 * callback, and the login request marked. Then it installs the plugin and runs onFakeCreate again,
 * checking that the later load replays the early calls in their order and sets the open id from
 * the device model.
 */
package com.quanorix;

import android.os.Build;
import android.os.Looper;

import cn.norrovia.module.application.ApplicationULJinkeAccount;
import cn.norrovia.module.sdk.ULJinkeAccount;

import com.evlato.sdk.Track;
import com.quanorix.internal.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexClassLoader;
import cn.norrovia.core.AppStartTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs in a sandbox of its own (the shadow), where the plugin is not yet installed at the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginLoadFailTest.ShadowPluginManager.class)
public class PluginLoadFailTest {

    @Implements(PluginManager.class)
    public static class ShadowPluginManager {
        static boolean installed = false;

        @Implementation
        protected Plugin getPlugin(String name) {
            // Once installed, getPlugin gives a Plugin over a DexClassLoader with an empty dex
            // path whose parent is the test's class loader, so plugin classes resolve from the
            // test class path.
            return installed ? new Plugin(new DexClassLoader("", null, null, PluginLoadFailTest.class.getClassLoader())) : null;
        }
    }

    @Test
    public void failedLoadGivesDefaultNotchInfoAndALaterLoadReplaysEarlyCalls() throws Exception {
        AppStartTest.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ApplicationULJinkeAccount.ulNotchInfo.getScreenWidth());
        assertFalse(ULJinkeAccount.isLoginCallback);
        assertTrue(Initialization.isShowLogin);

        // The flag is static and read on each getPlugin call, so setting it here changes what the
        // next load sees.
        ShadowPluginManager.installed = true;
        new ApplicationULJinkeAccount().onFakeCreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ApplicationULJinkeAccount.ulNotchInfo.getScreenWidth() > 0);
        // Track records the calls in order, and the replay must keep the order of activity create,
        // activity resume and then login.
        assertEquals("[onActivityCreate, onActivityResume, showLogin]", Track.calls().toString());
        assertEquals("standin-" + Build.MODEL, ULJinkeAccount.mOpenId);
    }
}
