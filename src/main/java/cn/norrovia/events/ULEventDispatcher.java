/*
 * Process-wide listener registry keyed by event type. Each type's list is kept sorted by
 * descending priority at insert time, so dispatch only has to walk it in order. No locking is used
 * anywhere.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ULEventDispatcher {

    private static final ULEventDispatcher instance = new ULEventDispatcher();
    private final Map<String, List<Listener>> listeners = new HashMap<>();

    private static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }

    public static ULEventDispatcher getInstance() {
        return instance;
    }

    /**
     * 优先级高的先收到事件，同优先级按添加顺序
     */
    public void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        List<Listener> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        int index = 0;
        // The loop skips every entry whose priority is at least the new one. Inserting 0 into [5,
        // 0] passes both and lands at index 2, so equal priorities keep their add order, and a
        // later -1 goes to the end.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, callBack));
    }

    public void dispatchEventWith(String type, Object data) {
        // Iterates over a copy, so listeners added during dispatch don't disturb this loop. An
        // unknown type gives an empty copy, and nothing runs.
        List<Listener> list = new ArrayList<>(listeners.getOrDefault(type, new ArrayList<>()));
        ULEvent event = new ULEvent(data);
        for (Listener listener : list) {
            listener.callBack.callEvent(event);
            // Checked after the call returns, so the listener that stops propagation still
            // finishes and only the later listeners are skipped.
            if (event.isStopped) {
                break;
            }
        }
    }
}
