/*
 * Starts the quanorix SDK when the application is created and registers a load listener right
 * after. When the SDK reports success, the listener builds a ULNotchInfo from the screen data it
 * returns and hands it to ULNotchPhone. When the SDK reports failure, an empty ULNotchInfo is
 * published instead. The other application hooks do nothing.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.core.ULApplication;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.myinterface.ULIApplication;
import cn.norrovia.utils.ULNotchInfo;
import cn.norrovia.utils.ULNotchPhone;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.quanorix.Initialization;
import com.quanorix.LoaderListener;

/**
 * Application-level setup that starts the quanorix SDK and publishes the notch info it reports to
 * ULNotchPhone.
 */
public class ApplicationULJinkeAccount implements ULIApplication {
    private static final String TAG = "ApplicationULJinkeAccount";

    /**
     * Last notch info built by a load callback. It is null until onLoadSuccess or onLoadFail runs,
     * and either callback replaces it.
     */
    public static ULNotchInfo ulNotchInfo;

    @Override
    public void onFakeCreate() {

        Initialization.init(ULApplication.getMApplication());
        //注册sdk初始化结果回调接口
        Initialization.setLoaderListener(new LoaderListener() {
            @Override
            public void onLoadSuccess() {

                String phoneNotchInfo = Initialization.getPhoneNotchInfo();
                ULLog.i(TAG, "phoneNotchInfo:" + phoneNotchInfo);
                // The SDK hands back notch data as a JSON string. Each key is read with a default,
                // so a missing key gives brand unknown, no notch or a zero size. Text that
                // readFrom cannot parse throws here and publishes nothing.
                JsonObject phoneNotchInfoJson = JsonObject.readFrom(phoneNotchInfo);

                String brand = ULTool.GetJsonVal(phoneNotchInfoJson, "brand", "unknown");
                boolean isNotchScreen = ULTool.GetJsonValBoolean(phoneNotchInfoJson, "isNotchScreen", false);
                int screenWidth = ULTool.GetJsonValInt(phoneNotchInfoJson, "screenWidth", 0);
                int screenHeigh = ULTool.GetJsonValInt(phoneNotchInfoJson, "screenHeigh", 0);
                int notchWidth = ULTool.GetJsonValInt(phoneNotchInfoJson, "notchWidth", 0);
                int notchHeigh = ULTool.GetJsonValInt(phoneNotchInfoJson, "notchHeigh", 0);

                ulNotchInfo = new ULNotchInfo(isNotchScreen, brand, screenWidth, screenHeigh, notchWidth, notchHeigh);
                ULNotchPhone.setUlNotchInfo(ulNotchInfo);
            }

            @Override
            public void onLoadFail() {

                // On a failed load, an object from the no-argument constructor is still published,
                // so readers of ULNotchPhone get a value rather than nothing.
                ulNotchInfo = new ULNotchInfo();
                ULNotchPhone.setUlNotchInfo(ulNotchInfo);
            }
        });

    }

    @Override
    public void onFakeAttachBaseContext(Context base) {

    }

    @Override
    public void onFakeConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onFakeLowMemory() {

    }

}
