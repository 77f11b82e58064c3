// Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account, not served by any registry
// here): a request's timeouts (connect, read, total) in milliseconds.
package cn.com.chinatelecom.account.api;

public class CtSetting {
    private final int connTimeout;
    private final int readTimeout;
    private final int totalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }

    @Override
    public String toString() {
        return "CtSetting{conn=" + connTimeout + ", read=" + readTimeout + ", total=" + totalTimeout + "}";
    }
}
