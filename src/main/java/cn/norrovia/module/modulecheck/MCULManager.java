/*
 * Toggles a full-screen test overlay on the game activity with the back key. Showing builds a
 * fresh test block for every listed module whose class exists, calls initView on it and stacks the
 * layouts in a scroll view. Hiding calls removeView on each block, forgets them and detaches the
 * overlay, so a null panel is the hidden state.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The module test panels: the back key toggles, over the game activity, one panel holding the
 * test block of each module of the list that has one (MC + module name).
 */
public class MCULManager {

    private static final String TAG = "MCULManager";

    //游戏主Activity, 由NorroViaManager设置
    public static Activity sActivity;

    private static ScrollView panel;
    private static final List<MCULBase> moduleChecks = new ArrayList<MCULBase>();

    public static void onBackPressed() {
        if (sActivity == null) {
            ULLog.e(TAG, "onBackPressed: 游戏Activity未设置");
            return;
        }
        // View changes must happen on the UI thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (panel == null) {
                    showPanel();
                } else {
                    hidePanel();
                }
            }
        });
    }

    private static void showPanel() {
        LinearLayout group = new LinearLayout(sActivity);
        group.setOrientation(LinearLayout.VERTICAL);
        for (String moduleName : ULConfig.getModuleList()) {
            String className = ULConfig.MODULE_CHECK_CLASS_PACKAGE + ULConfig.MODULE_CHECK_NAME_PREFIX + moduleName;
            try {
                MCULBase moduleCheck = (MCULBase) Class.forName(className).newInstance();
                moduleCheck.initView();
                group.addView(moduleCheck.getGroupLayout());
                moduleChecks.add(moduleCheck);
            } catch (ClassNotFoundException e) {
                ULLog.i(TAG, "no test panel: " + className);
            } catch (Exception e) {
                ULLog.e(TAG, "test panel failed: " + className + " " + e);
            }
        }
        panel = new ScrollView(sActivity);
        // Black at alpha 200 of 255, so the game stays faintly visible underneath.
        panel.setBackgroundColor(Color.argb(200, 0, 0, 0));
        panel.addView(group);
        // Added on top of the activity's content and filling it.
        sActivity.addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static void hidePanel() {
        for (MCULBase moduleCheck : moduleChecks) {
            moduleCheck.removeView();
        }
        // Cleared so the next show starts from new instances instead of adding to the old ones.
        moduleChecks.clear();
        ((ViewGroup) panel.getParent()).removeView(panel);
        panel = null;
    }
}
