/*
 * One event, passed to every listener of a dispatch in turn.
 */
package cn.norrovia.events;

/**
 * 由ULEventDispatcher派发的事件
 */
public class ULEvent {

    public String type;
    public Object data;
    /**
     * All listeners share this object, so a stop set by one is seen by the dispatcher before the
     * next listener runs.
     */
    private boolean isStopped = false;

    public ULEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    // 停止向后面的监听派发
    public void stopImmediatePropagation() {
        isStopped = true;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public interface EventCallBack {
        void callEvent(ULEvent e);
    }
}
