/*
 * Bridges the host app to a plugin obtained from PluginManager. getObject takes the plugin's class
 * loader, loads two classes through it, runs a static init method with the context and
 * Initialization.mainHandler, and caches a singleton read from a static field. Nearly every other
 * public method is a guarded reflective forward: it checks that the needed class is cached, then
 * calls a same-named or related plugin method through ReflectInvoker. That call is either static,
 * with a null target, or made on the cached singleton. Until the classes are cached, most forwards
 * return without effect; four of them instead set flags on Initialization. Errors inside the
 * forwards are logged rather than thrown.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.quanorix.internal.Plugin;
import com.quanorix.support.Constants;
import com.quanorix.support.ReflectInvoker;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * 用于加载插件中的java类
 */
public class LoadClass {

    /**
     * Class loader of the plugin, assigned by getObject before any class lookup. setDebuggable
     * relies only on this field, so it can be non-null even when the class loads below failed.
     */
    private static DexClassLoader dexClassLoader = null;
    /**
     * Main plugin class, loaded through the reflective load method. Nearly every forward treats
     * null here as "not ready yet", and static forwards call it with a null target.
     */
    private static Class mTrackClass;
    /**
     * Second plugin class, read only by onPageStart and onPageEnd, which call its static methods.
     */
    private static Class mTrackGAClass;
    /**
     * Singleton read from the static sInstance field after the init method runs; instance forwards
     * pass it as the call target.
     */
    private static Object mTrackObject;

    /**
     * Must succeed before the forwards below do anything. Each of the three cached fields is
     * filled once and kept across calls, so a repeat call only reassigns dexClassLoader and skips
     * loading and initialization. Any failure here propagates to the caller, unlike in the
     * forwards.
     */
    public static void getObject(Context mContext) throws Exception {
        Plugin dexClassLoadr = PluginManager.getInstance(mContext).getPlugin(Constants.PLUGIN_NAME);
        // A missing plugin aborts with an exception naming it, before any cached field is touched.
        if (dexClassLoadr == null) {
            throw new Exception("load plugin fail for:" + Constants.PLUGIN_NAME);
        }
        // The cast requires the plugin to hand out a DexClassLoader; any other loader type makes
        // this method throw ClassCastException.
        dexClassLoader = (DexClassLoader) dexClassLoadr.getClassLoader();
        // Finds a one-String-argument method, named by constants on a class also named by
        // constants, and invokes it on the plugin's loader, so each class lookup runs through that
        // loader.
        Method mthod = Class.forName(Constants.CLASS_LOADER_CLASS).getMethod(
                Constants.LOAD_CLASS_METHOD,new Class[] {String.class});
        // Lets the reflective call go through even when the method found is not publicly
        // accessible.
        mthod.setAccessible(true);
        if(mTrackClass == null){
            mTrackClass=(Class)mthod.invoke(dexClassLoader,new Object[] {Constants.TRACK_CLASS_NAME});
        }
        if(mTrackGAClass == null){
            mTrackGAClass=(Class)mthod.invoke(dexClassLoader,new Object[] {Constants.TRACK_GA_CLASS_NAME});
        }
        // If the init call throws, mTrackObject stays null and the next getObject retries init and
        // the field read. mTrackClass is already set by then, so the forwards are no longer
        // skipped in the meantime.
        if(mTrackObject == null){
            // 先调用静态初始化方法，再取出单例
            ReflectInvoker.invoke(mTrackClass, null,
                    Constants.INIT_METHOD, new Class[] {Context.class, Handler.class}, new Object[] {mContext, Initialization.mainHandler});

            // Null target because sInstance is read as a static field of the plugin class.
            mTrackObject =ReflectInvoker.getField(mTrackClass, null,
                    "sInstance");
        }

    }

    /**
     * Switches plugin logging by loading the utility class named in the literal below from the
     * plugin's loader and calling its static setDebuggable(boolean). This works as soon as
     * dexClassLoader is set; before that the call is dropped silently.
     */
    public static void setDebuggable(boolean tag)
    {
        if(dexClassLoader!=null){
            try {
                Method mthod = Class.forName(Constants.CLASS_LOADER_CLASS).getMethod(
                        Constants.LOAD_CLASS_METHOD, new Class[]{String.class});
                mthod.setAccessible(true);
                Class TTTClass=(Class) mthod.invoke(dexClassLoader, new Object[]{"com.evlato.sdk.utils.LogUtils"});

                Method m = TTTClass.getDeclaredMethod("setDebuggable", boolean.class);
                // Null target because the method is static; the boolean is boxed into the argument
                // array and unboxed again by Method.invoke.
                m.invoke(null, tag);
            } catch (Exception e) {
                e.printStackTrace();
                // When the plugin method itself throws, Method.invoke wraps the exception, so
                // getCause shows the plugin's original exception.
                Log.i("LogUtils", "error : " + e.getCause());
            }
        }

    }

    public static void showPermissions(Activity activity){

        // Before the class is loaded, the request is recorded as Initialization.isShowPermissions
        // instead of being lost. After loading, it goes straight to a static plugin method with
        // the activity.
        if (mTrackClass == null) {
            Initialization.isShowPermissions = true;
        }else{
            try {
                ReflectInvoker.invoke(mTrackClass, null,
                        "requestPermissions",new Class[] {Activity.class}, new Object[] {activity});
            } catch (Exception e) {
                Log.i("LogUtils", "requestPermissions error : " + e.getCause());
                e.printStackTrace();
            }
        }

    }
    public static void showLogin(final Activity activity)
    {

        Log.d("LogUtils","LoadClass-showLogin");
        // Same deferral as showPermissions, this time through Initialization.isShowLogin. The
        // activity itself is not stored anywhere while the plugin is unloaded.
        if (mTrackClass == null) {
            Initialization.isShowLogin = true;
        }else{
            try {

                ReflectInvoker.invoke(mTrackClass, null,
                        "showLogin", new Class[]{Activity.class}, new Object[]{activity});

            } catch (Exception e) {
                Log.i("LogUtils", "showLogin1 error : " + e.getCause());
                e.printStackTrace();
            }
        }

    }

    public static void logout()
    {
        // Instance call on the cached singleton. While unloaded it neither forwards nor records
        // anything.
        if (mTrackClass == null) {

        }else{
            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "logout");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "logout error : " + e.getCause());
            }

        }

    }
    /**
     * Activity操作统计
     */
    public static void onActivityCreate(Activity activity)
    {

        // While unloaded, only Initialization.isRunOnCreate is set and the activity argument is
        // discarded.
        if (mTrackClass == null) {
            Initialization.isRunOnCreate = true;
        }else{

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityCreate", new Class[]{Activity.class}, new Object[]{activity});

            } catch (Exception e) {
                Log.i("LogUtils", "onActivityCreate error : " + e.getCause());
                e.printStackTrace();
            }
        }

    }

    public static void onActivityResume()
    {
        // Like onActivityCreate, sets a flag while unloaded, here isRunOnResume. The restart,
        // pause, stop and destroy forwards below simply drop the call in that state.
        if (mTrackClass == null) {
            Initialization.isRunOnResume = true;
        }else{
            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityResume");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "onActivityResume error : " + e.getCause());
            }

        }
    }

    public static void onActivityRestart()
    {

        // Restart, pause, stop and destroy share one shape: a no-argument instance call on
        // mTrackObject, skipped entirely while mTrackClass is null.
        if (mTrackClass == null) {

        }else{


            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityRestart");

            } catch (Exception e) {
                Log.i("LogUtils", "onActivityRestart error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void onActivityPause()
    {
        if (mTrackClass == null) {

        }else{


            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityPause");

            } catch (Exception e) {
                Log.i("LogUtils", "onActivityPause error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void onActivityStop()
    {
        if (mTrackClass == null) {

        }else{

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityStop");

            } catch (Exception e) {
                Log.i("LogUtils", "onActivityStop error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void onActivityDestroy()
    {
        if (mTrackClass == null) {

        }else{

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityDestroy");

            } catch (Exception e) {
                Log.i("LogUtils", "onActivityDestroy error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void onConfigurationChanged(Configuration newConfig)
    {
        // Passes the Configuration through unchanged; the Class array names the parameter type
        // used to find the plugin method.
        if (mTrackClass == null) {

        }else{


            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onConfigurationChanged", new Class[]{Configuration.class},new Object[]{newConfig});

            } catch (Exception e) {
                Log.i("LogUtils", "onConfigurationChanged error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("LogUtils","LoadClass--onActivityResult");
        // The two ints are boxed into the Object array but declared as int.class, matching a
        // plugin method with primitive int parameters.
        if (mTrackClass == null) {

        }else{

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onActivityResult", new Class[]{int.class,int.class,Intent.class},new Object[]{requestCode,resultCode,data});

            } catch (Exception e) {
                Log.i("LogUtils", "onActivityResult error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d("LogUtils","LoadClass--onActivityResult");
        // Each array fills a single Object slot, so permissions and grantResults reach the plugin
        // as two whole arrays rather than spread elements.
        if (mTrackClass == null) {

        }else{

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onRequestPermissionsResult", new Class[]{int.class, String[].class, int[].class},new Object[]{requestCode,permissions,grantResults});

            } catch (Exception e) {
                Log.i("LogUtils", "onRequestPermissionsResult error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void onPageStart(Activity activity,String pageName)
    {
        // Uses the second plugin class statically and passes the application context rather than
        // the activity. A null activity throws inside the try and is only logged.
        if (mTrackGAClass == null) {

        }else{
            try {

                ReflectInvoker.invoke(mTrackGAClass, null,
                        "onPageStart", new Class[]{Context.class, String.class},new Object[]{activity.getApplicationContext(), pageName});

            } catch (Exception e) {
                Log.i("LogUtils", "onPageStart error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void onPageEnd()
    {
        // Static no-argument call; nothing here checks that onPageStart ran first.
        if (mTrackGAClass == null) {

        }else{
            try {

                ReflectInvoker.invoke(mTrackGAClass, null,
                        "onPageEnd");

            } catch (Exception e) {
                Log.i("LogUtils", "onPageEnd error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void accountAuth()
    {
        // The plugin method called is accountAuthEnd, which is not this wrapper's own name.
        if (mTrackClass == null) {

        }else{
            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "accountAuthEnd");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "accountAuthEnd error : " + e.getCause());
            }

        }
    }

    /**
     * 获取手机刘海屏和水滴屏信息
     */
    public static String getPhoneNotchInfo(){
        // Empty string is what callers get when the plugin is unloaded, the call fails, or the
        // cast to String throws; a null returned by the plugin is passed on as null.
        String result="";
        if (mTrackClass == null) {

        }else{
            try {

                // Static call, so it works even if mTrackObject is null.
                result=(String) ReflectInvoker.invoke(mTrackClass, null,
                        "getPhoneNotchInfo");

            } catch (Exception e) {
                Log.i("LogUtils", "getPhoneNotchInfo error : " + e.getCause());
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * 返回消息通道信息
     */
    public static String getPhoneMessages(){
        // Same fallback rule as getPhoneNotchInfo: empty on any failure, null passed through.
        String result="";
        if (mTrackClass == null) {

        }else{
            try {

                result=(String) ReflectInvoker.invoke(mTrackClass, null,
                        "getPhoneMessages");

            } catch (Exception e) {
                Log.i("LogUtils", "getPhoneMessages error : " + e.getCause());
                e.printStackTrace();
            }

        }

        return result;
    }



    public static void goToWeb(String url,int  type)
    {
        Log.d("LogUtils","LoadClass goToWeb");
        // url and type go to the instance method unchecked; validating them is left to the plugin.
        if (mTrackClass == null) {

        }else{
            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "goToWeb", new Class[]{String.class, int.class},new Object[]{url, type});

            }catch (Exception e) {
                Log.i("LogUtils", "goToWeb error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    //---------------------------------------上报SDK--------------------------------------------------------------------------
    /**
     * 注册
     */
    public static void roleRegister(Object... object)
    {
        // Each reporting wrapper logs its own name, then passes a fixed event code plus the raw
        // arguments to onEvent.
        Log.i("LogUtils","LoadClass roleRegister");
        onEvent(112, object);
    }

    /**
     * 登录
     */
    public static void roleLogin(Object... object)
    {
        Log.i("LogUtils","LoadClass roleLogin");
        // For example, roleLogin("u1", 5) becomes onEvent(113, ["u1", 5]).
        onEvent(113, object);
    }

    public static void roleLogout(Object... object)
    {
        // 空实现，不上报
    }

    public static void payRequest(Object... object)
    {
        // Codes do not follow method order: payRequest uses 118, while paySuccess, payFail and
        // payCancel use 115, 116 and 117.
        Log.i("LogUtils","LoadClass payRequest");
        onEvent(118, object);
    }

    public static void paySuccess(Object... object)
    {
        Log.i("LogUtils","LoadClass paySuccess");
        onEvent(115, object);
    }

    public static void payFail(Object... object)
    {
        Log.i("LogUtils","LoadClass payFail");
        onEvent(116, object);
    }

    public static void payCancel(Object... object)
    {
        Log.i("LogUtils","LoadClass payCancel");
        onEvent(117, object);
    }

    public static void postCrashLog(Object... object)
    {
        Log.i("LogUtils","LoadClass postCrashLog");
        // Crash reports share onEvent with the other events and differ only by code 123.
        onEvent(123, object);
    }

    /**
     * 第一个参数为事件类型
     */
    public synchronized static void alterCurrency(Object... object) {
        Log.i("LogUtils","LoadClass alterCurrency");
        // The list copy is used only to read the first element. The original array, code included,
        // is forwarded, so the plugin receives the code twice. Example: alterCurrency(150, "gold",
        // 10) becomes onEvent(150, [150, "gold", 10]).
        LinkedList<Object> params = new LinkedList<Object>();
        for (Object o : object) {
            params.add(o);
        }
        // The first argument must be a non-null Integer. No arguments raise
        // NoSuchElementException, another type raises ClassCastException, and null fails when
        // unboxed; none of these is caught here.
        onEvent((Integer) params.getFirst(), object);
    }

    public static void startStep(Object... object) {
        Log.i("LogUtils","LoadClass startStep");
        // The step and task wrappers use codes 134 to 138, in the order start step, finish step,
        // start task, processing task, finish task.
        onEvent(134, object);
    }

    public static void finishStep(Object... object) {
        Log.i("LogUtils","LoadClass finishStep");
        onEvent(135, object);
    }

    public static void startTask(Object... object) {
        Log.i("LogUtils","LoadClass startTask");
        onEvent(136, object);
    }

    public static void processingTask(Object... object) {
        Log.i("LogUtils","LoadClass processingTask");
        onEvent(137, object);
    }

    public static void finishTask(Object... object) {
        Log.i("LogUtils","LoadClass finishTask");
        onEvent(138, object);
    }

    public static void operateFinal(Object... object) {
        Log.i("LogUtils","LoadClass operateFinal");
        // operateFinal uses 144 and postErrorLog uses 141, outside the 134–138 run.
        onEvent(144, object);
    }

    public static void postErrorLog(Object... object)
    {
        Log.i("LogUtils","LoadClass postErrorLog");
        onEvent(141, object);
    }


    /**
     * Shared by all reporting wrappers. The varargs array is copied into a LinkedList because the
     * plugin's onEvent is looked up with parameter types (int, LinkedList). A call with no extra
     * arguments sends an empty list.
     */
    private static void onEvent(int gEvent, Object... object) {
        if (mTrackClass == null) {

        }else{

            LinkedList<Object> params = new LinkedList<Object>();
            for (Object o : object) {
                params.add(o);
            }
            try {

                // gEvent is boxed into the Object array and unboxed to int for the plugin method.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "onEvent", new Class[]{int.class, LinkedList.class},new Object[]{gEvent,params});

            } catch (Exception e) {
                Log.i("LogUtils", "onEvent error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }
    /**
     * 添加第三方用户
     */
    public static void addThirdUser(int mThirdType, String mThirdId, String mThirdSign, String mThirdUserName, String sceneid, String level, String gold, String Gem) {
        Log.d("LogUtils","LoadClass addThirdUser");
        if (mTrackClass == null) {

        }else{
            try {

                // Four of the arguments are Strings, so type matching cannot tell them apart; the
                // value order must line up with the plugin method, or values land in the wrong
                // parameters.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "addThirdUser", new Class[]{int.class,String.class,String.class,String.class,String.class,String.class,String.class,String.class}
                        ,new Object[]{mThirdType, mThirdId, mThirdSign, mThirdUserName, sceneid, level, gold, Gem});

            } catch (Exception e) {
                Log.i("LogUtils", "addThirdUser error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void adCustomizeEvent(Object... object) {
        Log.d("LogUtils","LoadClass adCustomizeEvent");
        if (mTrackClass == null) {

        }else{


            // Only the appended marker sets this apart from customizeEvent, and both call the
            // plugin's customizeEvent. adCustomizeEvent("click", 3) sends ["click", 3, "ad"],
            // while customizeEvent("click", 3) sends ["click", 3].
            LinkedList<Object> params = new LinkedList<Object>();
            for (Object o : object) {
                params.add(o);
            }
            // 末尾追加广告事件标记
            params.add("ad");
            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "customizeEvent", new Class[]{LinkedList.class},new Object[]{params});

            } catch (Exception e) {
                Log.i("LogUtils", "customizeEvent error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void customizeEvent(Object... object) {
        Log.d("LogUtils","LoadClass customizeEvent");
        if (mTrackClass == null) {

        }else{


            LinkedList<Object> params = new LinkedList<Object>();
            for (Object o : object) {
                params.add(o);
            }

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "customizeEvent", new Class[]{LinkedList.class},new Object[]{params});

            } catch (Exception e) {
                Log.i("LogUtils", "customizeEvent error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    public static void customizeEventToALiYun(Object... object) {
        Log.d("LogUtils","LoadClass customizeEventToALiYun");
        if (mTrackClass == null) {

        }else{


            // Builds the list the same way as customizeEvent but targets a plugin method with this
            // wrapper's own name.
            LinkedList<Object> params = new LinkedList<Object>();
            for (Object o : object) {
                params.add(o);
            }

            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "customizeEventToALiYun", new Class[]{LinkedList.class},new Object[]{params});

            } catch (Exception e) {
                Log.i("LogUtils", "customizeEventToALiYun error : " + e.getCause());
                e.printStackTrace();
            }

        }

    }

    /**
     *   跳转应用市场
     */
    public static void gotoMarket()
    {
        Log.d("LogUtils","LoadClass gotoMarket");
        if (mTrackClass == null) {

        }else{
            try {

                // Static call with no target or arguments, so it does not depend on mTrackObject.
                ReflectInvoker.invoke(mTrackClass, null,
                        "gotoMarket");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "gotoMarket error : " + e.getCause());
            }

        }

    }

    public static void startGravitySensor()
    {
        Log.d("LogUtils","LoadClass startGravitySensor");
        if (mTrackClass == null) {

        }else{
            try {

                // Static call, like gotoMarket.
                ReflectInvoker.invoke(mTrackClass, null,
                        "startGravitySensor");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "startGravitySensor error : " + e.getCause());
            }

        }

    }

    public static void startGyroscopeSensor()
    {
        Log.d("LogUtils","LoadClass startGyroscopeSensor");
        if (mTrackClass == null) {

        }else{
            try {

                // Static call, like startGravitySensor.
                ReflectInvoker.invoke(mTrackClass, null,
                        "startGyroscopeSensor");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "startGyroscopeSensor error : " + e.getCause());
            }

        }

    }

    /**
     * 震动
     */
    public static void startVibrate(long mMilliseconds) {
        Log.d("LogUtils", "LoadClass startVibrate");
        if (mTrackClass == null) {

        } else {
            try {

                // mMilliseconds goes to the instance method as a primitive long. No range check is
                // made here, so zero or negative values reach the plugin as given.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "startVibrate", new Class[]{long.class}, new Object[]{mMilliseconds});

            } catch (Exception e) {
                Log.i("LogUtils", "startVibrate error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    /**
     * 开始定位
     */
    public static void startLocation() {
        Log.d("LogUtils","LoadClass startLocation");
        if (mTrackClass == null) {

        } else {
            try {

                // Static call with no arguments.
                ReflectInvoker.invoke(mTrackClass, null,
                        "startLocation");

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LogUtils", "startLocation error : " + e.getCause());
            }

        }
    }

    public static void launchPurchase(String productId,
                                      String screenshot, String description,int state, String orderId,
                                      int platform, String gameId,String uid,int creceiverType,int sdkType,int price, String keyStr
    ) {
        // The three launchPurchase overloads take 12, 14 and 1 arguments. Each forwards to a
        // plugin launchPurchase with the same parameter list, picked by its Class array; this form
        // has neither others nor deliverUrl.
        Log.d("LogUtils","LoadClass launchPurchase");
        if (mTrackClass == null) {

        } else {
            try {

                // Types and values are listed in matching order. Swapping two String values would
                // still find the method but send the values to the wrong parameters.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "launchPurchase", new Class[]{String.class,String.class,String.class,int.class,String.class,int.class,String.class,String.class,int.class,int.class,int.class, String.class}, new Object[]{productId,screenshot,description,state,orderId,platform,gameId,uid,creceiverType,sdkType,price, keyStr});

            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void restartApp() {
        if (mTrackClass == null) {

        } else {
            try {

                // Instance call; its log tag says "restart" rather than the method name.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "restartApp");

            } catch (Exception e) {
                Log.i("LogUtils", "restart error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void loginThirdAccount(
            String thirdSign) {
        Log.d("LogUtils","LoadClass loginThirdAccount");
        if (mTrackClass == null) {

        } else {
            try {

                // Forwards thirdSign to the instance method as its only argument.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "loginThirdAccount", new Class[]{String.class}, new Object[]{thirdSign});

            } catch (Exception e) {
                Log.i("LogUtils", "loginThirdAccount error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void launchPurchase(String productId, String screenshot, String description,
                                      int type, String orderId, int platform, String gameId,
                                      String others, String uid,
                                      int creceiverType, int sdkType, int price, String deliverUrl, String keyStr) {
        // Compared with the 12-argument form, this one inserts others after gameId and deliverUrl
        // before keyStr; type sits where state sits in that form.
        Log.d("LogUtils","LoadClass launchPurchase");
        if (mTrackClass == null) {

        } else {
            try {

                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "launchPurchase", new Class[]{String.class, String.class, String.class, int.class, String.class, int.class, String.class, String.class, String.class, int.class, int.class, int.class, String.class, String.class},
                        new Object[]{productId, screenshot, description,type, orderId, platform, gameId, others, uid, creceiverType, sdkType, price, deliverUrl, keyStr});



            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void launchPurchase(String mOrderno){
        Log.d("LogUtils","LoadClass launchPurchase");
        if (mTrackClass == null) {

        } else {
            try {

                // Only the order number is sent, to the one-String plugin overload.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "launchPurchase", new Class[]{String.class}, new Object[]{mOrderno});

            } catch (Exception e) {
                Log.i("LogUtils", "launchPurchase error : " + e.getCause());
                e.printStackTrace();
            }

        }
    }

    public static void obtainSign( String productId, String md5Key ) {
        Log.d("LogUtils","LoadClass obtainSign");

        if (mTrackClass == null) {

        } else {
            try {

                // Any value the plugin returns is ignored; the wrapper returns nothing.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "obtainSign", new Class[]{String.class, String.class}, new Object[]{productId,md5Key});

            } catch (Exception e) {
                Log.i("LogUtils", "obtainSign error : " + e.getCause());
                e.printStackTrace();
            }
        }
    }

    public static void queryOrder(String mProductId) {
        Log.d("LogUtils","LoadClass queryOrder");
        if (mTrackClass == null) {

        } else {
            try {

                // Single-String instance forward; a null id is passed on as is.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "queryOrder", new Class[]{String.class}, new Object[]{mProductId});

            } catch (Exception e) {
                Log.i("LogUtils", "queryOrder error : " + e.getCause());
                e.printStackTrace();
            }
        }
    }

    public static void commonPayVerify( String orderId) {
        Log.d("LogUtils","LoadClass commonPayVerify");
        if (mTrackClass == null) {

        } else {
            try {

                // Single-String instance forward to the plugin's commonPayVerify.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "commonPayVerify", new Class[]{String.class}, new Object[]{orderId});

            } catch (Exception e) {
                Log.i("LogUtils", "commonPayVerify error : " + e.getCause());
                e.printStackTrace();
            }
        }
    }

    public static void renewPostCommonPayVerify(String orderId){
        Log.d("LogUtils","LoadClass renewPostCommonPayVerify");
        if (mTrackClass == null) {

        } else {
            try {

                // Same shape as commonPayVerify, but targets the plugin's
                // renewPostCommonPayVerify.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "renewPostCommonPayVerify", new Class[]{String.class}, new Object[]{orderId});

            } catch (Exception e) {
                Log.i("LogUtils", "renewPostCommonPayVerify error : " + e.getCause());
                e.printStackTrace();
            }
        }
    }

    public static void jumpPhotoAlbum() {
        Log.d("LogUtils","LoadClass jumpPhotoAlbum");
        if (mTrackClass == null) {

        } else {
            try {

                // No-argument instance call on mTrackObject.
                ReflectInvoker.invoke(mTrackClass, mTrackObject,
                        "jumpPhotoAlbum");

            } catch (Exception e) {
                Log.i("LogUtils", "jumpPhotoAlbum error : " + e.getCause());
                e.printStackTrace();
            }
        }
    }

}
