/*
 * Clears the static state of the app's singletons before each Robolectric application start, then
 * hands over to ULApplication.attachBaseContext. The clearing has to come before the super call,
 * because the start fills these fields again. The get and set helpers reach private static fields
 * by reflection.
 */
package cn.norrovia.core;

import android.content.Context;

import cn.norrovia.account.ULAccountDBManager;
import cn.norrovia.account.ULAccountService;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.modulecheck.MCULManager;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.module.sdk.ULJinkeAccount;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.talkingfriends.event.EventBus;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The program's ULApplication, run by Robolectric for every test (robolectric.properties). Robolectric
 * starts the application again for each test in the same JVM, so the state that a real process starts
 * without is cleared first; then ULApplication starts as it does in the app.
 */
public class TestULApplication extends ULApplication {

    @Override
    protected void attachBaseContext(Context base) {
        set(AppConfig.class, "O7_BUILD_TYPE", -1);
        set(ULApplication.class, "mApplication", null);
        set(NorroViaManager.class, "gameActivity", null);
        set(NorroViaManager.class, "moduleList", null);
        set(NorroViaManager.class, "jsonRpcListener", null);
        // Clearing the listener map keeps listeners added in an earlier test from firing again.
        // The map is reached directly here, not through reflection.
        ULEventDispatcher.getInstance().eventsMap.clear();
        set(EventBus.class, "instance", null);
        ULSplashActivity.splashActivity = null;
        ULCop.setCopJsonObject(null);
        ULCop.copRequestResult = "default";
        ULAccountService.writeHandler = null;
        ULAccountService.readHandler = null;
        ULAccountDBManager.onClearDB();
        ((List<?>) get(ULAccountTask.class, "waitingList")).clear();
        ULJinkeAccount.mOpenId = "";
        ULJinkeAccount.isLoginCallback = false;
        MCULManager.sActivity = null;
        set(MCULManager.class, "panel", null);
        ((List<?>) get(MCULManager.class, "moduleChecks")).clear();
        super.attachBaseContext(base);
    }

    /**
     * Reads a static field by name, private ones included. A missing field or a refused access is
     * rethrown as IllegalStateException, so a renamed field fails the start at once.
     */
    static Object get(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a static field by name; the null target marks the access as static, and errors are
     * handled as in get.
     */
    static void set(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
