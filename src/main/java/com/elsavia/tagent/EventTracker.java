/*
 * Entry point for event statistics: call init with a context and config, then onEvent with an id
 * and string parameters.
 */
package com.elsavia.tagent;

import android.content.Context;

import java.util.HashMap;

/**
 * 事件统计的入口
 */
public interface EventTracker {

    void init(Context context, TagentConfig config);

    void onEvent(String eventId, HashMap<String, String> params);
}
