/*
 * Defines what every runtime module supplies: init and dispose hooks, JSON calls and a
 * channel-info hook. The framework calls initModule, which subclasses may override to run more
 * after onInitModule.
 */
package cn.norrovia.core;

import com.eclipsesource.json.JsonObject;

/**
 * 运行时模块的基类，NorroViaManager按模块名构建，在游戏Activity创建时调用initModule
 */
public abstract class ULModuleBase {

    // 框架调用的初始化入口
    public void initModule() {
        onInitModule();
    }

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String onJsonAPI(String paramInJson);

    // 修改传入的渠道信息，或返回一个替代它的对象；返回null保留传入（可能已修改）的对象
    public abstract JsonObject onResultChannelInfo(JsonObject baseChannelInfo);

    public abstract String onJsonRpcCall(String jsonRpcCallStr);
}
