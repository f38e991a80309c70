/*
 * Acts as the process Application. During attachBaseContext it records itself as the shared
 * instance, sets up the HTTP helper, loads the bundled config and starts the cop request, then
 * creates one ULIApplication per configured module by reflection. Those module objects are then
 * called from attachBaseContext, onCreate, onConfigurationChanged and onLowMemory, always after
 * the superclass call. Android calls attachBaseContext before onCreate, so the config and the
 * listener list are already filled when onCreate reads them.
 */
package cn.norrovia.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import cn.norrovia.core.myinterface.ULIApplication;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.o7sdk.O7Application;

import java.util.ArrayList;
import java.util.List;

public class ULApplication extends O7Application {

    private static final String TAG = "ULApplication";
    /**
     * Filled only by initFakeApplication, in the order ULConfig.getModuleList gives the names;
     * every callback loop walks it in that same order.
     */
    private List<ULIApplication> listenerArrayList = new ArrayList<>();
    /**
     * Holds the first instance that reached setApplication; getMApplication returns null before
     * that.
     */
    private static Application mApplication = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // 各模块Application的onCreate
        for (ULIApplication listener: listenerArrayList) {
            listener.onFakeCreate();
        }
        // These run after the module onFakeCreate callbacks, so those callbacks still see
        // AppConfig as it was before these assignments.
        AppConfig.DEBUG = false;
        AppConfig.setO7BuildType("release");
        // The vendor comes from the config key s_sdk_o7_channel_name and falls back to "google";
        // this works because the config was loaded in attachBaseContext.
        String channel = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_o7_channel_name", "google");
        AppConfig.BUILD_VENDOR = channel;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 各模块Application的onConfigurationChanged
        for (ULIApplication listener: listenerArrayList) {
            listener.onFakeConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // 各模块Application的onLowMemory
        for (ULIApplication listener: listenerArrayList) {
            listener.onFakeLowMemory();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before any class is loaded by name below.
        MultiDex.install(base);

        // 保存当前游戏的Application指针
        setApplication();

        // 在最开始就进行okhttp的构造
        ULOkgoUtils.OkgoInit(getMApplication());

        // 读取配置文件和cop信息
        ULConfig.initConfigInfo(base);
        // Must follow ULConfig.initConfigInfo, because it reads the config object that call loads.
        ULCop.initCopInfo(base);

        // 初始化假的Application
        initFakeApplication();

        // 各模块Application的attachBaseContext
        for (ULIApplication listener: listenerArrayList) {
            // Each module receives this callback only after the config has been loaded and the cop
            // request has been started.
            listener.onFakeAttachBaseContext(base);
        }
    }

    private void setApplication() {
        // Later instances leave the stored one unchanged.
        if (null == mApplication) {
            mApplication = this;
        }
    }

    public static Application getMApplication() {
        return mApplication;
    }

    // 按模块名反射加载各模块的Application，加载失败则忽略
    void initFakeApplication() {
        String[] moduleNames = ULConfig.getModuleList();
        for (String name: moduleNames) {
            // For the name ULCdk this gives cn.norrovia.module.application.ApplicationULCdk.
            String classStr = ULConfig.MODULE_APPLICATION_CLASS_PACKAGE + ULConfig.MODULE_APPLICATION_NAME_PREFIX + name;
            try {
                Class<?> cls = Class.forName(classStr);
                if (cls != null) {
                    // Class.forName throws rather than returning null. A missing class, a failed
                    // instantiation or a class that does not implement ULIApplication all land in
                    // the catch, and that module is skipped without a log.
                    listenerArrayList.add((ULIApplication)cls.newInstance());
                }
            }
            catch (Exception ignore) {
            }
        }
    }
}
