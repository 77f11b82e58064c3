// Stand-in for ByteDance Rangers AppLog (com.bytedance.applog, not served by any registry here):
// the logger an app hands in through InitConfig.setLogger; AppLog passes its log lines to it.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
