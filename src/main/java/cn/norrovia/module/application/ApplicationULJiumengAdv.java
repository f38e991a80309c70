/*
 * Initialises the calvoria ADShow SDK with the application context when the application is
 * created, then reports a native version of 1.0 to it; the other hooks are empty.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.core.ULApplication;
import cn.norrovia.core.myinterface.ULIApplication;

import com.calvoria.ij.h.ADShow;

/**
 * @Description:九梦广告初始化
 */
public class ApplicationULJiumengAdv implements ULIApplication {
    @Override
    public void onFakeCreate() {

        ADShow.init(ULApplication.getMApplication());

        ADShow.setNativeVersion(ULApplication.getMApplication(), 1.0f);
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
