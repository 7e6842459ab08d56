/*
 * Event passed to each listener in turn; stopImmediatePropagation sets isStopped, which ends the
 * dispatcher's loop early.
 */
package cn.norrovia.events;

public class ULEvent {

    public final Object data;
    boolean isStopped = false;

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }

    public ULEvent(Object data) {
        this.data = data;
    }

    /**
     * 阻止后续监听者收到该事件
     */
    public void stopImmediatePropagation() {
        isStopped = true;
    }
}
