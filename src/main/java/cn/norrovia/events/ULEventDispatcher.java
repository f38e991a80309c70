/*
 * Sorting happens at registration, so a dispatch just walks a copied list; the instance is a
 * singleton built on first use and shared by the whole SDK.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 同步的事件派发：按优先级从高到低、同优先级按注册顺序调用监听，
 * 某个监听调用stopImmediatePropagation后不再往后派发
 */
public class ULEventDispatcher {

    private static ULEventDispatcher instance = null;

    public HashMap<String, ArrayList<Listener>> eventsMap = new HashMap<>();

    public static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }

    public static synchronized ULEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ULEventDispatcher();
        }
        return instance;
    }

    public synchronized void addEventListener(String name, int priority, ULEvent.EventCallBack callBack) {
        ArrayList<Listener> list = eventsMap.get(name);
        if (list == null) {
            list = new ArrayList<>();
            eventsMap.put(name, list);
        }
        int idx = list.size();
        // Walks back over listeners of lower priority, so the new one lands after every listener
        // of equal or higher priority: with priorities 5, 0, 0, adding 3 inserts at index 1 and
        // adding 0 appends.
        while (idx > 0 && list.get(idx - 1).priority < priority) {
            idx--;
        }
        list.add(idx, new Listener(priority, callBack));
    }

    /**
     * @return 至少有一个监听收到事件时返回true
     */
    public boolean dispatchEventWith(String name, Object data) {
        ArrayList<Listener> list;
        synchronized (this) {
            ArrayList<Listener> registered = eventsMap.get(name);
            if (registered == null || registered.isEmpty()) {
                // A true result only means some listener was called, not that any listener handled
                // the event.
                return false;
            }
            // 拷贝一份，回调中可以增删监听
            list = new ArrayList<>(registered);
        }
        // Callbacks run outside the lock, so other threads can register or dispatch while they
        // run.
        ULEvent event = new ULEvent(name, data);
        for (Listener listener : list) {
            listener.callBack.callEvent(event);
            if (event.isStopped()) {
                break;
            }
        }
        return true;
    }
}
