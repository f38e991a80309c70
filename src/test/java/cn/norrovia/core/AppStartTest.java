/*
 * Runs the app's activity chain under Robolectric and checks what the start leaves behind. start
 * follows each activity to the next one it launches, for at most three hops. Once it reaches the
 * game activity, it creates and starts every queued service before returning. The test checks the
 * launcher class, the Application parts that were built, the logo image, the game's modules, the
 * account service flag and one cop setting. waitFor is shared with other tests that wait on work
 * done on real threads.
 */
package cn.norrovia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import cn.norrovia.account.ULAccountService;
import cn.norrovia.module.sdk.ULAccountTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Job 1, the app's start: launcher (logo) → splash → game activity, where NorroViaManager builds and
 * inits the modules. {@link #start()} is also the README's command that starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The game's servers are up before the application is created, which asks the cop server. */
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /**
     * Starts the app from its launcher activity as Android would: each activity that one starts is
     * built in turn, and so are the services that the game activity starts. Returns the game activity.
     */
    public static ActivityController<? extends Activity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first hop uses the activity that the manifest declares as the launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Three hops cover logo, splash and game; a longer chain ends in the AssertionError below.
        for (int i = 0; i < 3; i++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            // The game activity is recognised by identity with NorroViaManager.getGameActivity,
            // not by its class name.
            if (activity == NorroViaManager.getGameActivity()) {
                // Drains every service the app asked to start, building each one and calling
                // onStartCommand with flags 0 and start id 1.
                for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
                }
                return controller;
            }
            // Idling the main looper for 10 s of scheduler time runs delayed posts, so an activity
            // that starts the next one after a delay gets to do so.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            intent = shadowOf(app).getNextStartedActivity();
            // A null intent means the current activity started nothing, so the chain is stuck at
            // that activity.
            assertNotNull("nothing started after " + activity.getClass().getName(), intent);
        }
        throw new AssertionError("the game activity was not reached");
    }

    @Test
    public void launcherShowsLogoThenSplashThenGameWithModules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Checks that the manifest's launcher entry is the logo activity.
        assertEquals(ULLogoActivity.class.getName(),
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

        // each module's Application part that has a class was built
        Field parts = ULApplication.class.getDeclaredField("listenerArrayList");
        // The private field is read by reflection, so renaming it makes getDeclaredField throw and
        // the test fail.
        parts.setAccessible(true);
        List<?> built = (List<?>) parts.get(app);
        assertFalse(built.isEmpty());
        for (Object part : built) {
            // substring drops the first 11 characters, the length of "Application", so a part
            // named ApplicationFoo must match module Foo in ULConfig's list.
            assertTrue(Arrays.asList(ULConfig.getModuleList()).contains(part.getClass().getSimpleName().substring("Application".length())));
        }

        Activity game = start().get();

        // the logo showed assets/logos/ul_logo1.png
        assertNotNull(((ImageView) TestULApplication.get(ULLogoActivity.class, "logoImage")).getDrawable());
        assertSame(game, NorroViaManager.getGameActivity());
        boolean hasAccountTask = false;
        for (ULModuleBase module : NorroViaManager.getModules()) {
            // The |= keeps the flag true once any module is an ULAccountTask.
            hasAccountTask |= module instanceof ULAccountTask;
        }
        assertTrue(hasAccountTask);
        // ULAccountTask's init started the statistics service
        assertTrue(ULAccountService.isAccountInit);
        // the start read the cop settings from the cop server
        waitFor("cop answer", () -> ULCop.getCopJsonObject() != null);
        // 0 is the fallback when the key is missing, so this check fails unless the answer carried
        // the value 1000.
        assertEquals(1000, ULCop.getCopInt(ULCop.ACCOUNT_LOOP_TIMEOUT, 0));
    }

    /** Waits up to 30 s (real time: the uploads run on their own threads) for a condition. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each sleep, so one that is already true returns at once;
        // an exception thrown by the condition propagates immediately.
        for (int tries = 0; !condition.call(); tries++) {
            Thread.sleep(100);
            // tries reaches 301 after the 302nd sleep of 100 ms, so the timeout comes after about
            // 30.2 s.
            if (tries > 300) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }
}
