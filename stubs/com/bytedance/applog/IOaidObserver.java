// Stand-in for ByteDance Rangers AppLog (com.bytedance.applog, not served by any registry here):
// the observer AppLog calls once it has the device's OAID.
package com.bytedance.applog;

public interface IOaidObserver {
    void onOaidLoaded(Oaid oaid);

    class Oaid {
        public final String id;

        public Oaid(String id) {
            this.id = id;
        }
    }
}
