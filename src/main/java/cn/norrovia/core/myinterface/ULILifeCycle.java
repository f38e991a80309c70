/*
 * Game activity callbacks a module implements to be told of each activity event; NorroViaManager
 * calls them in module order, and calls onCreate only after every module's initModule.
 */
package cn.norrovia.core.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * 游戏Activity的生命周期，由NorroViaManager转发给实现它的模块
 */
public interface ULILifeCycle {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onAttachedToWindow();
}
