/*
 * Prints prefixed messages to standard output, unconditionally and outside Android's log.
 */
package org.braretro;

/**
 * 辅助库的调试输出
 */
public class DebugLog {
    public static void print(String msg) {
        System.out.println("[braretro] " + msg);
    }
}
