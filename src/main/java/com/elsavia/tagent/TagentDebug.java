package com.elsavia.tagent;

/**
 * 统计模块的调试开关（日志与 monitor 计数）
 */
public final class TagentDebug {
    /**
     * Volatile so that a change made on any thread is seen by the worker thread.
     */
    public static volatile boolean enabled = false;
}
