/*
 * Application callbacks a module implements to receive the host application's create,
 * base-context, configuration and low-memory events.
 */
package cn.norrovia.core.myinterface;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 各模块的“假Application”，由ULApplication按模块名构建并转发Application的生命周期
 */
public interface ULIApplication {

    void onFakeCreate();

    void onFakeAttachBaseContext(Context base);

    void onFakeConfigurationChanged(Configuration newConfig);

    void onFakeLowMemory();
}
