/*
 * Builds a test panel for the Jiumeng ad module: a callback text above a row with a title, a
 * spinner of ad types and a show button. initData maps each spinner label to a descriptor string.
 * The click handler looks up the ad id for the selected label. openAdv then reports a
 * total-request task and dispatches the show event that matches the ad's type. Replies on
 * eventShowJiumengAdvCallBack are written to the callback text on the UI thread. removeView drops
 * that listener and empties the layouts.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrovia.core.ULCallBackManager;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.ULModuleBaseAdv;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;

public class MCULJiumengAdv extends MCULBase {

    private static final String TAG = "MCULJiumengAdv";
    private Activity mainActivity;
    private LinearLayout jiumengAdvLayout;
    private LinearLayout linearLayout;
    private TextView textModuleName;//模块标题
    private TextView textCallback;//回调显示
    private final String textAdv = "九梦广告:";
    private TextView textAction;
    private String selectType;//选择的广告类型文本
    /**
     * Spinner labels in display order. Each label is also a key of advTypeMap, so the lookup by
     * selectType must match a label exactly.
     */
    private String[] advTypeArray;
    private HashMap<String, String> advTypeMap;


    @Override
    public View getGroupLayout() {
        return jiumengAdvLayout;
    }

    @Override
    public void initData() {
        // For example, choosing position 2 gives label Banner上, whose descriptor is the JSON text
        // with gravity top and type banner; that descriptor is what getAdvId receives.
        advTypeArray = new String[]{"默认", "插屏", "Banner上", "Banner下", "视频"};
        advTypeMap = new HashMap<>();
        advTypeMap.put("默认", "default");
        advTypeMap.put("插屏", "{\"type\":\"interstitial\"}");
        advTypeMap.put("Banner上", "{\"gravity\":\"top\",\"type\":\"banner\"}");
        advTypeMap.put("Banner下", "{\"gravity\":\"bottom\",\"type\":\"banner\"}");
        advTypeMap.put("视频", "{\"type\":\"video\"}");
    }

    @Override
    public void initView() {

        if (mainActivity == null) {
            mainActivity = MCULManager.sActivity;
        }

        //回调监听
        addBackListener();

        // initData has to run before the adapter is built because the adapter reads advTypeArray.
        // Calling it again replaces both the array and the map.
        initData();

        jiumengAdvLayout = MCULModuleLayoutCreater.getModuleCommonLayout(mainActivity);
        textCallback = MCULModuleLayoutCreater.getModuleCommonText(mainActivity);
        MCULModuleLayoutCreater.setInterceptListener(textCallback);

        linearLayout = MCULModuleLayoutCreater.getSameLayout(mainActivity);
        textModuleName = MCULModuleLayoutCreater.getSameText(mainActivity, textAdv);

        Spinner spinner = new Spinner(mainActivity);

        // Width 0 with weight 2 makes the spinner take a share of the row's width in proportion to
        // its weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
        spinner.setGravity(Gravity.CENTER);
        spinner.setLayoutParams(params);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, advTypeArray);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen item view is restyled on every selection. The cast relies on
                // simple_spinner_item being a TextView.
                TextView tv = (TextView) view;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                tv.setTextSize(10.0f);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params);
                selectType = advTypeArray[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ULLog.i(TAG, "onNothingSelected");
            }
        });

        textAction = MCULModuleLayoutCreater.getSameText(mainActivity, "点击展示");


        linearLayout.addView(textModuleName);
        linearLayout.addView(MCULModuleLayoutCreater.getBlankView(mainActivity));
        linearLayout.addView(spinner);
        linearLayout.addView(MCULModuleLayoutCreater.getBlankView(mainActivity));
        linearLayout.addView(textAction);

        jiumengAdvLayout.addView(textCallback);
        jiumengAdvLayout.addView(linearLayout);


        onClick();
    }


    //添加回调监听
    private void addBackListener() {

        ULEventDispatcher.getInstance().addEventListener("eventShowJiumengAdvCallBack", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(final ULEvent event) {
                event.stopImmediatePropagation();

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because it touches a view. The payload is cast to
                        // String.
                        textCallback.setText((String) event.data);
                    }
                });
            }
        });
    }

    @Override
    public void updateUi() {

    }

    @Override
    public void removeView() {
        ULLog.i(TAG, "removeView:");
        removeEventListener();
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.removeAllViewsInLayout();
        }
        if (jiumengAdvLayout != null) {
            jiumengAdvLayout.removeAllViews();
            jiumengAdvLayout.removeAllViewsInLayout();
        }
    }

    private void removeEventListener() {

        // Removes the dispatcher's whole map entry for this event name, including any other
        // listeners under it.
        ULEventDispatcher.getInstance().eventsMap.remove("eventShowJiumengAdvCallBack");

    }


    @Override
    public void onClick() {
        textAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the previous callback result before each attempt.
                textCallback.setText("这里显示广告或者支付的回调信息");

                // A Spinner selects its first item once laid out, so selectType normally starts as
                // 默认 and the user is asked to pick another type. If no selection has fired yet,
                // selectType is null and passes on to getAdvId.
                if ("默认".equals(selectType)) {
                    Toast.makeText(mainActivity, "请先选择要展示的广告", Toast.LENGTH_SHORT).show();
                } else {
                    String advId = getAdvId(advTypeMap, selectType);

                    // A null or empty id means no ad slot matches the chosen descriptor, so
                    // nothing is requested.
                    if (advId == null || advId.equals("")) {
                        ULLog.e(TAG, "advId为空");
                        Toast.makeText(MCULManager.sActivity, "游戏对应的广告位不存在!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    openAdv(getTestAdvData(advId));
                }
            }
        });
    }

    private void openAdv(JsonValue data) {

        // data must be a JSON object with a string advId; without one, the reads below fail.
        JsonObject dataJson = data.asObject();

        String advId = dataJson.get("advId").asString();

        // Group id and type are looked up in the base ad config by advId; the tag defaults to
        // empty.
        String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        String advEventDesc = ULTool.GetJsonVal(dataJson, "tag", "");
        String advType = ULModuleBaseAdv.getBaseAdvInfoTypeById(advId);

        // The callback manager is primed with the request data before any event is dispatched.
        ULCallBackManager.getInstance().callBackInit(dataJson);

        //广告总请求
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",ULTool.getStrArray(String.valueOf(3),"",advType,"totalAdvRequest","",advGroupId,advId,advEventDesc,""));

        // The task event above is sent before the switch with 3, the ad type, totalAdvRequest,
        // group id, ad id and tag, so every attempt is counted whether or not a show handler
        // exists. A false return from dispatchEventWith triggers the config toast. A type other
        // than interstitial, banner or video dispatches nothing and shows no toast.
        switch (advType) {

            case "interstitial":
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengInterAdv", data)) {
                    Toast.makeText(MCULManager.sActivity, "请检查cop是否配置该广告!", Toast.LENGTH_SHORT).show();
                }
                break;
            case "banner":
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengBannerAdv", data)) {
                    Toast.makeText(MCULManager.sActivity, "请检查cop是否配置该广告!", Toast.LENGTH_SHORT).show();
                }
                break;
            case "video":
                if (!ULEventDispatcher.getInstance().dispatchEventWith("eventShowJiumengVideoAdv", data)) {
                    Toast.makeText(MCULManager.sActivity, "请检查cop是否配置该广告!", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

}
