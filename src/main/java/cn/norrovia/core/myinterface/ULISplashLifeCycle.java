/*
 * Callbacks that mirror the Android activity lifecycle, plus activity results, so modules can
 * react to the splash screen's lifecycle events.
 */
package cn.norrovia.core.myinterface;

import android.content.Intent;

/**
 * @Description: 启动页生命周期接口
 */
public interface ULISplashLifeCycle {


    void onSplashActivityResult(int requestCode, int resultCode, Intent data);

    void onSplashCreate();

    void onSplashStart();

    void onSplashResume();

    void onSplashPause();

    void onSplashStop();

    void onSplashRestart();

    void onSplashDestroy();

}
