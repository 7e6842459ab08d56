/*
 * The minimal view of a trigger that jobs receive: only its name.
 */
package cn.norrovia.utils.timer.trigger;

public interface Trigger {
    String getName();
}
