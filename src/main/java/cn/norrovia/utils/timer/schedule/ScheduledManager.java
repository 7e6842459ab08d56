/*
 * Runs each trigger's job once on the main thread at the trigger's start time. A Handler is kept
 * per trigger name so that cancel can drop the job before it fires.
 */
package cn.norrovia.utils.timer.schedule;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.utils.timer.trigger.SimpleTrigger;

import java.util.HashMap;
import java.util.Map;

/**
 * 在主线程上按触发器的开始时间执行任务
 */
public class ScheduledManager {

    private static final ScheduledManager instance = new ScheduledManager();
    private final Map<String, Handler> pending = new HashMap<>();

    public static ScheduledManager getInstance() {
        return instance;
    }

    public void schedule(final SimpleTrigger trigger) {
        // A fresh Handler per job lets cancel clear every callback on it without touching other
        // jobs.
        Handler handler = new Handler(Looper.getMainLooper());
        // Scheduling a second trigger under the same name replaces this entry, so cancel then
        // reaches only the newer job and the older one still runs.
        pending.put(trigger.getName(), handler);
        // The delay is the start time minus now, floored at 0. A start 50 ms ahead waits 50 ms,
        // and a past start runs on the next main-loop pass.
        handler.postDelayed(new Runnable() {
            public void run() {
                // The entry is removed before the job runs, so a job that reschedules under its
                // own name keeps its new entry.
                pending.remove(trigger.getName());
                trigger.getJob().execute(trigger);
            }
        }, Math.max(0, trigger.getStartTime().getTime() - System.currentTimeMillis()));
    }

    /**
     * 取消尚未执行的同名任务
     */
    public void cancel(String name) {
        Handler handler = pending.remove(name);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
