/*
 * Single-method callback receiving one untyped argument.
 */
package org.braretro;

/**
 * 任务开始/结束的通知
 */
public interface TaskListener {
    void onResult(Object arg);
}
