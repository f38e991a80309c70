/*
 * Loads the bundled cConfig.json asset into a shared JsonObject and derives cached values from it:
 * the module name list and the SDK version. initConfigInfo must run first. Both getters compute
 * their value on the first call and return that cached copy afterwards, so a call made before
 * loading fixes whatever it read at that moment. The constants give the package and name prefixes
 * used to find module classes by name.
 */
package cn.norrovia.core;

import android.content.Context;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.io.InputStreamReader;

public class ULConfig {

    // 静态参数
    private static String TAG = "ULConfig";
    private static String CONFIG_INFO_FILENAME = "cConfig.json";

    // 配置信息字符串
    private static String configInfoString = "";

    // 配置信息对象
    private static JsonObject configInfoJsonObject = null;

    // 模块列表和版本号，预处理后用哪个取哪个
    private static String[] moduleList = null;
    private static String sdkVersion = null;

    /********************************结构信息********************************/
    public static final String NORROVIA_VERSION = "v0.0.1_alpha";

    // 默认加载的模块列表
    public static final String MODULE_DEFAULT_LIST = "ULAccountTask,ULCdk,ULDefaultModule";

    // Application的包名、类名前缀
    public static final String MODULE_APPLICATION_CLASS_PACKAGE = "cn.norrovia.module.application.";
    public static final String MODULE_APPLICATION_NAME_PREFIX = "Application";

    // 模块检查的包名、类名前缀
    public static final String MODULE_CHECK_CLASS_PACKAGE = "cn.norrovia.module.modulecheck.";
    public static final String MODULE_CHECK_NAME_PREFIX = "MC";

    // 运行过程中Module_SDK的统一的包名
    public static final String MODULE_SDK_CLASS_PACKAGE = "cn.norrovia.module.sdk.";

    /********************************************************************************/

    public static JsonObject getConfigJsonObject(){
        return configInfoJsonObject;
    }

    public static void initConfigInfo(Context context){
        try {
            InputStreamReader inputReader =
                new InputStreamReader(context.getResources().getAssets().open(CONFIG_INFO_FILENAME), "UTF-8");
            // On any failure, such as a missing asset or bad JSON, the object stays null and the
            // error is only logged.
            configInfoJsonObject = JsonObject.readFrom(inputReader);
        }
        catch (Exception e) {
            e.printStackTrace();
            ULLog.e(TAG, "getConfigInfo: Read File Failed!");
        }
    }

    public static String[] getModuleList(){
        if (null == moduleList){
            String tmpString = ULTool.GetJsonVal(configInfoJsonObject, "module_list", "");
            // The first seven characters are dropped. For example, "common,ULPay" (length 12)
            // becomes "ULPay", and the result is the four names ULPay, ULAccountTask, ULCdk,
            // ULDefaultModule.
            if (tmpString.length() > 6) {
                tmpString = tmpString.substring(7, tmpString.length());
                // The appended names are written out here instead of being read from
                // MODULE_DEFAULT_LIST, so editing that constant does not change this list.
                moduleList = (tmpString + ",ULAccountTask,ULCdk,ULDefaultModule").split(",");
            }
            else{
                ULLog.e(TAG,"出包列表中只有common模块");
                // An empty array means initFakeApplication loads no module classes.
                moduleList = new String[0];
            }
        }
        return moduleList;
    }

    public static String getSdkVersion(){
        if (null == sdkVersion){
            // A missing key yields the literal string "null", which is cached like any real value.
            sdkVersion = ULTool.GetJsonVal(configInfoJsonObject, "sdkVersion", "null");
        }
        return sdkVersion;
    }
}
