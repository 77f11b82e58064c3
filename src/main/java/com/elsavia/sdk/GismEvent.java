/*
 * Holder that pairs an action name with its string parameters; GismEventBuilder creates it and
 * GismSDK.onEvent reads it.
 */
package com.elsavia.sdk;

import java.util.HashMap;

/**
 * GismEventBuilder 造出的事件：动作名与参数
 */
public final class GismEvent {
    final String action;
    final HashMap<String, String> params;

    GismEvent(String action, HashMap<String, String> params) {
        this.action = action;
        this.params = params;
    }
}
