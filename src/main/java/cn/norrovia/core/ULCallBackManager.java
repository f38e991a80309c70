/*
 * Turns an ad module's show, close, failure or click into one result message for the game. The ad
 * id and user data come from the last stored game request when the module's data lacks them.
 */
package cn.norrovia.core;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

/**
 * 广告结果回调：记住游戏的广告请求，把展示、关闭、失败、点击的结果通过JsonRpcCall交给游戏
 * ("/c/showAdvResult" {advId, userData, advType, result, channel})
 */
public class ULCallBackManager {

    private static final String TAG = "ULCallBackManager";

    public enum CallBackType {
        show, close, failed, clicked
    }

    private static ULCallBackManager instance = null;

    /**
     * Only one request is kept and each callBackInit replaces it, so results always use the latest
     * request.
     */
    private JsonObject request = new JsonObject();

    public static synchronized ULCallBackManager getInstance() {
        if (instance == null) {
            instance = new ULCallBackManager();
        }
        return instance;
    }

    // 记住游戏的请求，结果里缺少的advId、userData从它取
    public void callBackInit(JsonObject request) {
        // A null request becomes an empty object, so callBackEntry always has something to merge.
        this.request = request == null ? new JsonObject() : request;
    }

    public void callBackEntry(String moduleTag, String type, CallBackType callBackType, JsonObject advData) {
        JsonObject data = ULTool.mergeJson(advData, request, false);
        JsonObject result = new JsonObject();
        // An advId or userData found in neither object becomes an empty string.
        result.add("advId", ULTool.GetJsonVal(data, "advId", ""));
        result.add("userData", ULTool.GetJsonVal(data, "userData", ""));
        result.add("advType", type);
        result.add("result", callBackType.name());
        result.add("channel", moduleTag);
        ULLog.i(TAG, "callBackEntry: " + result);
        NorroViaManager.JsonRpcCall("/c/showAdvResult", result);
    }
}
