/*
 * Serves as the patch package's entry point: given a Context, it logs it, initializes ULCop with
 * it, and then registers lifecycle handlers on the ULEventDispatcher singleton. Each handler
 * forwards one patch event to the NorroViaReflecter singleton. The create handler passes its event
 * payload on as the Activity. The key-event handler reflectively calls onBackPressed on a module
 * class, and swallows any failure.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.reflecter.NorroViaListener;
import cn.norrovia.reflecter.NorroViaReflecter;

/**
 * <p>patch包入口类</p>
 * <br><br>
 */
public class ULPatchEntrance {
    /**
     * Log tag for the ULLog calls in this class; the key-event handler logs under its anonymous
     * class's name rather than this tag.
     */
    private static final String TAG = "ULPatchEntrance";

    //入口函数
    public static void NorroViaEntrance(Context context) {
        // Calling getClass() on a null context throws NullPointerException here, before any
        // initialization or registration happens.
        ULLog.e(TAG, "入口函数被调用!\n参数:" + context.getClass().getSimpleName());
        // ULCop is set up before the listeners are registered, so no patch event reaches these
        // handlers until that setup has returned.
        initMethod(context);
        addListener();
    }

    /**
     * 初始化
     */
    private static void initMethod(Context context) {
        ULLog.e(TAG, "initMethod");
        // The context from the entrance call is handed on unchanged.
        ULCop.initCopInfo(context);
    }

    /**
     * 注册事件
     */
    private static void addListener() {
        ULLog.e(TAG, "addListener");
        // Every registration in this method passes the same -1 argument alongside its event name.
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnCreate", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        // event.data is cast to Activity, so this event must carry an Activity
                        // payload or the cast throws ClassCastException.
                        NorroViaReflecter.getInstance().onCreate((Activity) event.data, new NorroViaListener() {
                            @Override
                            public void onResponse(String response) {
                                ULLog.e(TAG, "onCreate");
                                // The response goes to standard output in addition to the ULLog
                                // line above.
                                System.out.println("this is my Response " + response);
                            }
                        });
                    }
                });
        // The remaining handlers map one event name each to the matching NorroViaReflecter lifecycle
        // call, with no payload read.
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnStart", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.e(TAG, "onStart");
                        NorroViaReflecter.getInstance().onStart();
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnResume", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.e(TAG, "onResume");
                        NorroViaReflecter.getInstance().onResume();
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnPause", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.e(TAG, "onPause");
                        NorroViaReflecter.getInstance().onPause();
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnStop", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.e(TAG, "onStop");
                        NorroViaReflecter.getInstance().onStop();
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnRestart", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.e(TAG, "onRestart");
                        NorroViaReflecter.getInstance().onRestart();
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnDestroy", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.e(TAG, "onDestroy");
                        NorroViaReflecter.getInstance().onDestroy();
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventPatchOnDispatchKeyEvent", -1, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        // The event itself is not read, so every dispatched key event leads to the
                        // same onBackPressed call, whatever the key.
                        ULLog.e(TAG, "onDispatchKeyEvent");
                        try {
                            // The call names the target by class and method name, with three null
                            // arguments, so it resolves only if that module class is present at
                            // run time.
                            NorroViaReflecter.invokeMethod("cn.norrovia.module.modulecheck.MCULManager",
                                    "onBackPressed", null, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception, including a missing class, ends here with a stack
                            // trace and a log saying the test module was not added; nothing is
                            // rethrown.
                            Log.e(getClass().getSimpleName(), "测试模块未添加!");
                        }
                    }
                });
    }

}
