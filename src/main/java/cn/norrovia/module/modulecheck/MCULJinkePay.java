/*
 * Builds a test panel for the Jinke payment module: a callback text above a row with a title, a
 * billing-point input and a pay button. Tapping the button checks the typed id against the pay
 * info in the config. If the id is found, it dispatches eventOpenJinkePay with test pay data.
 * Results arriving on eventOpenJinkePayCallBack are shown in the callback text on the UI thread.
 * initView must run before getGroupLayout has a layout to return, and removeView drops the
 * listener and empties both layouts.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULLog;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

public class MCULJinkePay extends MCULBase {

    private static final String TAG = "MCULJinkePay";
    private Activity mainActivity;
    private LinearLayout jinkePayLayout;
    private LinearLayout linearLayout;
    private TextView textModuleName;//模块标题
    private TextView textCallback;//回调显示
    private final String textPay = "金科支付:";
    private TextView textAction;//点击事件
    /**
     * Current text of the billing-point input. It stays null until the user first types.
     */
    private String editPayInfo;

    @Override
    public View getGroupLayout() {
        return jinkePayLayout;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView() {

        // The activity is taken from MCULManager only once; later calls keep the first one.
        if (mainActivity == null) {
            mainActivity = MCULManager.sActivity;
        }

        //回调监听
        addBackListener();

        jinkePayLayout = MCULModuleLayoutCreater.getModuleCommonLayout(mainActivity);

        textCallback = MCULModuleLayoutCreater.getModuleCommonText(mainActivity);
        MCULModuleLayoutCreater.setInterceptListener(textCallback);

        linearLayout = MCULModuleLayoutCreater.getSameLayout(mainActivity);

        textModuleName = MCULModuleLayoutCreater.getSameText(mainActivity,textPay);

        EditText payIdEdit = MCULModuleLayoutCreater.getSameEdit(mainActivity,"请输入计费点");

        // editPayInfo ends up holding the whole current text: it is cleared before each change and
        // then set from the full sequence, so emptying the box leaves an empty string.
        payIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                editPayInfo = "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editPayInfo = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textAction = MCULModuleLayoutCreater.getSameText(mainActivity,"点击支付");


        // Row order is title, spacer, input, spacer, button. The callback text sits above the row
        // in the outer layout.
        linearLayout.addView(textModuleName);
        linearLayout.addView(MCULModuleLayoutCreater.getBlankView(mainActivity));
        linearLayout.addView(payIdEdit);
        linearLayout.addView(MCULModuleLayoutCreater.getBlankView(mainActivity));
        linearLayout.addView(textAction);

        jinkePayLayout.addView(textCallback);
        jinkePayLayout.addView(linearLayout);


        // Click handling is wired last because it uses textAction and textCallback, which must
        // already exist.
        onClick();
    }

    //添加回调监听
    private void addBackListener() {

        ULEventDispatcher.getInstance().addEventListener("eventOpenJinkePayCallBack", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(final ULEvent event) {
                event.stopImmediatePropagation();

                // The text view is updated through runOnUiThread so the change happens on the UI
                // thread. event.data is cast to String, so the callback payload must be a string.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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

        // The listener is dropped before the views are cleared, so no callback writes into a
        // torn-down panel.
        removeEventListener();
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.removeAllViewsInLayout();
        }
        if (jinkePayLayout != null) {
            jinkePayLayout.removeAllViews();
            jinkePayLayout.removeAllViewsInLayout();
        }

    }

    private void removeEventListener() {

        // Removes the dispatcher's whole map entry for this event name, not only the listener
        // added in addBackListener.
        ULEventDispatcher.getInstance().eventsMap.remove("eventOpenJinkePayCallBack");
    }

    @Override
    public void onClick() {

        textAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the callback text before each attempt so an old result is not read as a
                // new one.
                textCallback.setText("这里显示广告或者支付的回调信息");

                // Input that is empty or never typed shows a toast. Otherwise the id must pass
                // checkId against s_sdk_common_base_pay_info from the config, which is read with a
                // default of null.
                if (editPayInfo != null && !editPayInfo.equals("")) {
                    JsonObject demoPayInfo = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_pay_info", null);
                    if (checkId(editPayInfo, demoPayInfo)) {
                        ULEventDispatcher.getInstance().dispatchEventWith("eventOpenJinkePay", getTestPayData(editPayInfo));
                    } else {
                        Toast.makeText(mainActivity, "该计费点不存在", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(mainActivity, "请先输入计费点id", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
