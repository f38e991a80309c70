/*
 * Builds the views of a module test panel in code, without layout XML. Each module gets a vertical
 * dark-gray block holding a yellow callback text and rows of fixed height. A row is horizontal and
 * sizes its children by weight, so a label gets one share and an input two shares of the width
 * left after fixed-width gaps. Every getter returns a new view with its LinearLayout params
 * already set, and callers add it to a parent themselves.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the views of the module test panels in code: one block a module, holding a callback
 * text above a row of label, input and action.
 */
public class MCULModuleLayoutCreater {

    /**
     * Row height in raw pixels, since LinearLayout.LayoutParams takes pixel values, so a row looks
     * shorter on denser screens.
     */
    private static final int ROW_HEIGHT = 120;

    //模块整体布局(竖直)
    public static LinearLayout getModuleCommonLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 10 above and 10 below keep stacked module blocks apart.
        params.setMargins(0, 10, 0, 10);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.DKGRAY);
        return layout;
    }

    //回调信息显示
    public static TextView getModuleCommonText(Activity activity) {
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.YELLOW);
        textView.setText("这里显示广告或者支付的回调信息");
        return textView;
    }

    //拦截触摸, 不传给下面的游戏界面
    public static void setInterceptListener(TextView textView) {
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event, ACTION_DOWN included, so the view
                // keeps the whole gesture and nothing behind the text receives it.
                return true;
            }
        });
    }

    //一行(水平)
    public static LinearLayout getSameLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
        return layout;
    }

    public static TextView getSameText(Activity activity, String text) {
        TextView textView = new TextView(activity);
        // A width of 0 with weight 1 makes the width come only from the weight: beside an input of
        // weight 2 in a 900 px row, the label gets 300 px and the input 600 px.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.rgb(40, 90, 160));
        textView.setText(text);
        return textView;
    }

    public static EditText getSameEdit(Activity activity, String hint) {
        EditText editText = new EditText(activity);
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
        editText.setBackgroundColor(Color.WHITE);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);
        // A single line keeps the text inside the fixed row height.
        editText.setSingleLine(true);
        editText.setHint(hint);
        return editText;
    }

    //间隔
    public static View getBlankView(Activity activity) {
        View view = new View(activity);
        // A fixed 10 px gap whose width is taken out before the weights share out the rest of the
        // row.
        view.setLayoutParams(new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }
}
