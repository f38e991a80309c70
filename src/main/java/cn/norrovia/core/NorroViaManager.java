/*
 * Builds every configured module by reflection once, then relays the game activity's lifecycle to
 * them: initModule on create, the ULILifeCycle callbacks on each event, and onDisposeModule after
 * onDestroy. Game commands go out as events through ULEventDispatcher, where modules listen.
 * Results come back through JsonRpcCall to the one listener the game set. Because getModules
 * caches its list, the splash screen and the game activity work with the same module instances.
 * getChannelInfo passes one channel-info object through every module in list order.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.reflecter.NorroViaReflecter;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK的核心：持有游戏Activity，按模块名构建各运行时模块并初始化，
 * 把游戏Activity的生命周期转发给各模块，派发游戏发来的命令，把结果交回游戏
 */
public class NorroViaManager {

    private static final String TAG = "NorroViaManager";
    // 测试模块按类名找到，没有测试模块的包也能运行
    private static final String MODULE_CHECK_MANAGER = ULConfig.MODULE_CHECK_CLASS_PACKAGE + "MCULManager";

    // 游戏一方接收SDK结果的监听
    public interface JsonRpcListener {
        void onJsonRpcCall(String name, JsonValue data);
    }

    /**
     * Set in onCreate before any module starts, so modules can reach it through getGameActivity
     * during initModule.
     */
    private static Activity gameActivity = null;
    private static List<ULModuleBase> moduleList = null;
    private static JsonRpcListener jsonRpcListener = null;

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void setJsonRpcListener(JsonRpcListener listener) {
        jsonRpcListener = listener;
    }

    // 按模块名反射构建各模块，没有该类的模块名跳过
    public static synchronized List<ULModuleBase> getModules() {
        if (moduleList == null) {
            moduleList = new ArrayList<>();
            for (String name : ULConfig.getModuleList()) {
                try {
                    // A name whose class is absent or fails to load or construct is skipped for
                    // good, because the list is built only once and never retried.
                    moduleList.add((ULModuleBase) Class.forName(ULConfig.MODULE_SDK_CLASS_PACKAGE + name).newInstance());
                } catch (Exception | LinkageError e) {
                    ULLog.i(TAG, "module skipped: " + name);
                }
            }
        }
        return moduleList;
    }

    /**************************** 游戏Activity的生命周期 ****************************/

    public static void onCreate(Activity activity) {
        gameActivity = activity;
        try {
            // Hands the activity to the test panel's static field through reflection; the catch is
            // taken whenever that class is absent.
            Class.forName(MODULE_CHECK_MANAGER).getField("sActivity").set(null, activity);
        } catch (Exception e) {
            ULLog.i(TAG, "测试模块未添加");
        }
        // All modules are initialized before any lifecycle onCreate runs, and the init event goes
        // out last.
        for (ULModuleBase module : getModules()) {
            module.initModule();
        }
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onCreate();
        }
        ULEventDispatcher.getInstance().dispatchEventWith("eventOnInitSdkInMainActivity", activity);
    }

    public static void onStart() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onStart();
        }
    }

    public static void onResume() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onResume();
        }
    }

    public static void onPause() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onPause();
        }
    }

    public static void onStop() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onStop();
        }
    }

    public static void onRestart() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onRestart();
        }
    }

    public static void onDestroy() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onDestroy();
        }
        // Lifecycle onDestroy runs on every module before any module is disposed.
        for (ULModuleBase module : getModules()) {
            module.onDisposeModule();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onNewIntent(Intent intent) {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onNewIntent(intent);
        }
    }

    public static void onBackPressed() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onBackPressed();
        }
        // 返回键开关测试面板
        try {
            // Calls the test manager's static onBackPressed by reflection, which toggles its
            // panel.
            NorroViaReflecter.invokeMethod(MODULE_CHECK_MANAGER, "onBackPressed", null, null, null);
        } catch (Exception e) {
            ULLog.i(TAG, "测试模块未添加");
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onConfigurationChanged(newConfig);
        }
    }

    public static void onAttachedToWindow() {
        for (ULILifeCycle lifeCycle : getLifeCycles()) {
            lifeCycle.onAttachedToWindow();
        }
    }

    private static List<ULILifeCycle> getLifeCycles() {
        // Rebuilt on every call from the cached modules, keeping module order and only the modules
        // that implement ULILifeCycle.
        List<ULILifeCycle> list = new ArrayList<>();
        for (ULModuleBase module : getModules()) {
            if (module instanceof ULILifeCycle) {
                list.add((ULILifeCycle) module);
            }
        }
        return list;
    }

    /**************************** 游戏与SDK之间的调用 ****************************/

    // 游戏发来的命令（如"/c/megadataServer"、"/c/closeAdv"），派发给监听它的模块
    public static boolean onGameCommand(String name, JsonValue data) {
        // Returns false when no module listens for that name, so the game can tell that a command
        // went unhandled.
        return ULEventDispatcher.getInstance().dispatchEventWith(name, data);
    }

    // 把结果交给游戏，不再派发回SDK
    public static void JsonRpcCall(String name, JsonValue data) {
        ULLog.i(TAG, "JsonRpcCall: " + name + " " + data);
        // With no listener set, the result is only logged and dropped.
        if (jsonRpcListener != null) {
            jsonRpcListener.onJsonRpcCall(name, data);
        }
    }

    // 渠道信息：配置中的基础支付信息，由各模块补充
    public static JsonObject getChannelInfo() {
        JsonObject channelInfo = new JsonObject();
        JsonObject basePayInfo = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_pay_info", null);
        if (basePayInfo != null) {
            channelInfo.set("payInfo", basePayInfo);
        }
        for (ULModuleBase module : getModules()) {
            // Each module gets the current object and may replace it: if the second of three
            // modules returns a new object, the third module receives that one, and it is what
            // gets returned unless the third replaces it too.
            JsonObject result = module.onResultChannelInfo(channelInfo);
            if (result != null) {
                channelInfo = result;
            }
        }
        return channelInfo;
    }
}
