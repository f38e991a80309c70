/*
 * Connects the game to the statistics service ULAccountService. It starts the service when the
 * module inits, forwards data arrays to the service's handler, and reports online and offline on
 * resume and pause. Data that arrives through the "eventULAccountTask" event before the service
 * has set writeHandler waits in a static list. The first postData call that finds the handler
 * sends the waiting arrays in arrival order, then the new one. On destroy it dispatches
 * "eventULAccountServiceDestroy" with no data.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.norrovia.account.ULAccountService;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.ULModuleBase;
import cn.norrovia.core.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认模块：启动SDK数据统计服务ULAccountService，把统计数据交给它，记录在线时长
 */
public class ULAccountTask extends ULModuleBase implements ULILifeCycle {

    // "1"时上报数据
    public static String isCloseDoPost = "1";

    // 服务运行前提交的数据，服务运行后按顺序交给它
    private static final List<String[]> waitingList = new ArrayList<>();

    public static void postData(String[] postDataArray) {
        // Locking the list covers both the null check and the flush, so two callers cannot reorder
        // queued arrays and new ones.
        synchronized (waitingList) {
            Handler writeHandler = ULAccountService.writeHandler;
            if (writeHandler == null) {
                waitingList.add(postDataArray);
                return;
            }
            // Queued arrays go out only on a later postData call made after the handler exists;
            // nothing else flushes them.
            for (String[] waiting : waitingList) {
                sendData(writeHandler, waiting);
            }
            waitingList.clear();
            sendData(writeHandler, postDataArray);
        }
    }

    private static void sendData(Handler writeHandler, String[] postDataArray) {
        // Message.obtain takes a message from the system pool instead of allocating a new one each
        // time.
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putStringArray("postDataArray", postDataArray);
        msg.setData(bundle);
        writeHandler.sendMessage(msg);
    }

    // once: a relaunch of the game inits the module again
    public ULAccountTask() {
        // The callback casts the event data to String[], so dispatching this event with any other
        // data throws ClassCastException inside the callback.
        ULEventDispatcher.getInstance().addEventListener("eventULAccountTask", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent e) {
                postData((String[]) e.data);
            }
        });
    }

    @Override
    public void onInitModule() {
        Activity activity = NorroViaManager.getGameActivity();
        // The game activity must be set before module init; the service is started with an
        // explicit intent to ULAccountService.
        activity.startService(new Intent(activity, ULAccountService.class));
    }

    @Override
    public void onDisposeModule() {
    }

    @Override
    public String onJsonAPI(String paramInJson) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject baseChannelInfo) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String jsonRpcCallStr) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Resume and pause bracket the time counted as online.
        ULAccountService.appOnline();
    }

    @Override
    public void onPause() {
        ULAccountService.appOffline();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
        ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountServiceDestroy", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onAttachedToWindow() {
    }
}
