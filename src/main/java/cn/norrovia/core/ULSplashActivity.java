/*
 * A launch screen that runs before the game activity. It builds the modules first, which also
 * registers their splash listeners, then asks for a splash ad by event and forwards its own
 * lifecycle to modules implementing ULISplashLifeCycle. The static fields coordinate three ways
 * out, all through removeULSplash: no listener or the cop switch, an ad module ending the splash,
 * or a timer that fires when no ad has reported a show. removeULSplash acts only once per splash
 * instance and starts the configured game activity on the main thread.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.norrovia.core.myinterface.ULISplashLifeCycle;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 闪屏：构建各模块，把生命周期转发给实现ULISplashLifeCycle的模块，请求闪屏广告；
 * removeULSplash()、没有模块接收闪屏广告请求或超时前没有广告展示时启动游戏Activity
 */
public class ULSplashActivity extends Activity {

    private static final String TAG = "ULSplashActivity";

    /**
     * Public and static so ad modules can reach the splash activity; it is cleared in onDestroy
     * only by the instance that set it.
     */
    public static Activity splashActivity = null;
    private static boolean isRemoved = false;
    private static boolean isAdShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
        // Both flags are static, so a new splash instance resets whatever an earlier one left.
        isRemoved = false;
        isAdShown = false;
        // This first call to getModules builds the modules, and ad modules register their splash
        // listeners in their constructors, so it must come before the dispatch below.
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashCreate();
        }
        // 闪屏广告：cop关闭闪屏或没有模块接收请求时直接进入游戏，否则等待广告展示，超时前没有展示时进入游戏
        boolean isCloseSplash = ULCop.getCopBoolean(ULCop.CLOSE_SPLASH, false);
        if (isCloseSplash || !ULEventDispatcher.getInstance().dispatchEventWith("eventShowSplashAdv", null)) {
            removeULSplash();
        } else {
            final Activity self = this;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The instance check keeps a timer left over from an earlier splash from
                    // ending a newer one.
                    if (splashActivity == self && !isAdShown) {
                        ULLog.i(TAG, "splash timeout");
                        removeULSplash();
                    }
                }
            }, ULCop.getCopInt(ULCop.ADV_REQUEST_TIMEOUT, 5000));
        }
    }

    // 闪屏广告已展示：不再超时，由广告结束闪屏
    public static void onSplashAdShow() {
        isAdShown = true;
    }

    // 结束闪屏，启动游戏Activity（配置game_activity）
    public static void removeULSplash() {
        final Activity activity = splashActivity;
        // The flag makes repeated calls start the game only once, for example a timer and an ad
        // module calling at nearly the same time.
        if (activity == null || isRemoved) {
            return;
        }
        isRemoved = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String gameActivity = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "game_activity", "");
                    // The class name comes from the config key game_activity; a missing or wrong
                    // name is logged and the splash still finishes.
                    activity.startActivity(new Intent(activity, Class.forName(gameActivity)));
                } catch (Exception e) {
                    ULLog.e(TAG, "removeULSplash: start game activity failed " + e);
                }
                activity.finish();
            }
        });
    }

    /**
     * Rebuilt on each call from the cached module list, in module order.
     */
    private static List<ULISplashLifeCycle> getSplashLifeCycles() {
        List<ULISplashLifeCycle> list = new ArrayList<>();
        for (ULModuleBase module : NorroViaManager.getModules()) {
            if (module instanceof ULISplashLifeCycle) {
                list.add((ULISplashLifeCycle) module);
            }
        }
        return list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashDestroy();
        }
        if (splashActivity == this) {
            splashActivity = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ULISplashLifeCycle lifeCycle : getSplashLifeCycles()) {
            lifeCycle.onSplashActivityResult(requestCode, resultCode, data);
        }
    }
}
