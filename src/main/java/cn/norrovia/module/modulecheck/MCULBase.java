/*
 * Gives each test block helpers that check a pay id against the pay-point table, build minimal pay
 * and ad requests, and find an ad id by a JSON descriptor.
 */
package cn.norrovia.module.modulecheck;

import android.view.View;

import cn.norrovia.core.ULConfig;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;

/**
 * A module's test panel. MCULManager builds one by name (MC + module name) for each module of the
 * list and shows getGroupLayout() after initView().
 */
public abstract class MCULBase {

    public abstract View getGroupLayout();

    public abstract void initData();

    public abstract void initView();

    public abstract void updateUi();

    public abstract void removeView();

    public abstract void onClick();

    //计费点是否存在
    protected boolean checkId(String payId, JsonObject basePayInfo) {
        // False when the configuration has no pay-point table.
        return basePayInfo != null && basePayInfo.get(payId) != null;
    }

    //测试支付参数
    protected JsonValue getTestPayData(String payId) {
        return new JsonObject().add("payId", payId);
    }

    /**
     * The first advId of the ad-info table (s_sdk_common_base_adv_info) whose fields hold every field of the JSON descriptor
     * that advTypeMap gives for the label, or "" when none does.
     */
    protected String getAdvId(HashMap<String, String> advTypeMap, String label) {
        // A label absent from the map gives an empty result.
        String descriptor = advTypeMap.get(label);
        JsonObject advInfo = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_adv_info", null);
        if (descriptor == null || advInfo == null) {
            return "";
        }
        // The descriptor must be a JSON object whose values are strings, since each one is read
        // with asString.
        JsonObject wanted = JsonObject.readFrom(descriptor);
        for (JsonObject.Member adv : advInfo) {
            boolean same = true;
            for (JsonObject.Member field : wanted) {
                // Every descriptor field must equal the entry's field, and a missing entry field
                // counts as empty: the descriptor {"type":"video"} picks the first entry typed
                // video, and {} matches the first entry of the table.
                same &= field.getValue().asString().equals(ULTool.GetJsonVal(adv.getValue().asObject(), field.getName(), ""));
            }
            if (same) {
                return adv.getName();
            }
        }
        return "";
    }

    //测试广告参数
    protected JsonValue getTestAdvData(String advId) {
        return new JsonObject().add("advId", advId);
    }
}
