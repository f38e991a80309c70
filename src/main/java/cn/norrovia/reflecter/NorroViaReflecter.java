/*
 * Forwards the host activity's lifecycle to static methods of the core manager class, looking them
 * up by name through reflection on every call. Every lifecycle method goes through callManager,
 * which turns any failure into a log line and a result string instead of an exception. Only
 * onCreate passes that string on, to its listener.
 */
package cn.norrovia.reflecter;

import android.app.Activity;

import cn.norrovia.core.ULLog;

import java.lang.reflect.Method;

/**
 * Hands a patch host's activity lifecycle to the SDK core (NorroViaManager), which it reaches by
 * class and method name, so that a patch package needs no compile-time link to it.
 */
public class NorroViaReflecter {

    private static final String TAG = "NorroViaReflecter";
    private static final String MANAGER_CLASS = "cn.norrovia.core.NorroViaManager";
    private static NorroViaReflecter instance = null;

    /**
     * Lazily creates one shared instance; synchronized so that two threads cannot create two.
     */
    public static synchronized NorroViaReflecter getInstance() {
        if (instance == null) {
            instance = new NorroViaReflecter();
        }
        return instance;
    }

    public void onCreate(Activity activity, NorroViaListener listener) {
        // The listener must not be null; it is called synchronously with "onCreate success" or
        // "onCreate failed: ..." once the call returns.
        listener.onResponse(callManager("onCreate", new Class<?>[]{Activity.class}, new Object[]{activity}));
    }

    public void onStart() {
        callManager("onStart", null, null);
    }

    public void onResume() {
        callManager("onResume", null, null);
    }

    public void onPause() {
        callManager("onPause", null, null);
    }

    public void onStop() {
        callManager("onStop", null, null);
    }

    public void onRestart() {
        callManager("onRestart", null, null);
    }

    public void onDestroy() {
        callManager("onDestroy", null, null);
    }

    /**
     * Catches every exception, including a missing class or method and anything thrown inside the
     * manager (wrapped as InvocationTargetException), so a lifecycle callback never throws.
     */
    private String callManager(String methodName, Class<?>[] types, Object[] args) {
        try {
            invokeMethod(MANAGER_CLASS, methodName, null, types, args);
            return methodName + " success";
        } catch (Exception e) {
            ULLog.e(TAG, methodName + " failed: " + e);
            return methodName + " failed: " + e;
        }
    }

    /**
     * Calls a public method by class and method name; a null target means a static method, null
     * types and args a method without parameters.
     */
    public static Object invokeMethod(String className, String methodName, Object target, Class<?>[] types, Object[] args) throws Exception {
        // getMethod finds only public methods, inherited ones included, with exactly these
        // parameter types; null arrays become empty ones because both reflection calls need
        // arrays.
        Method method = Class.forName(className).getMethod(methodName, types == null ? new Class<?>[0] : types);
        return method.invoke(target, args == null ? new Object[0] : args);
    }
}
