package com.elsavia.service.detect;

/**
 * ActivityTimeTracker 的上报对象
 */
public interface TrackerListener {

    /**
     * @param totalDuration 这段时间里各页面停留的总毫秒数
     * @param sessionStart  会话开始时间
     * @param log           各页面 名称:时长:首次出现时间| 的记录
     */
    void onDurations(long totalDuration, long sessionStart, String log);

    /**
     * Values come from the /session reply: session count, paying user and first session.
     */
    void onSessionResult(long countTime, boolean isVip, boolean isInit);
}
