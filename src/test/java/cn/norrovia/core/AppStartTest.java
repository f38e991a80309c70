package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.norrovia.account.ULAccountService;
import cn.norrovia.module.sdk.ULAccountTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Job 1, the app's start: launcher (logo) → splash → game activity, where NorroViaManager builds and
 * inits the modules. {@link #start()} is also the README's command that starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the app from its launcher activity and returns the game activity it reaches. */
    public static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < 3; i++) {
            Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            if (activity == NorroViaManager.getGameActivity()) {
                return activity;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull("nothing started after " + activity.getClass().getName(), intent);
        }
        throw new AssertionError("the game activity was not reached");
    }

    @Test
    public void launcherShowsLogoThenSplashThenGameWithModules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ULLogoActivity.class.getName(),
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

        Activity game = start();

        assertEquals(ULConfig.getModuleList().length > 0, true);
        assertSame(game, NorroViaManager.getGameActivity());
        boolean hasAccountTask = false;
        for (ULModuleBase module : NorroViaManager.getModules()) {
            hasAccountTask |= module instanceof ULAccountTask;
        }
        assertTrue(hasAccountTask);
        // ULAccountTask's init started the statistics service
        assertEquals(ULAccountService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
