// Stands in for pjsua2's UaConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

/**
 * Numbers start at zero here; pjsua2 starts them at non-zero defaults.
 */
public class UaConfig {
    private String userAgent = "";
    private long threadCnt;
    private boolean mainThreadOnly;
    private long maxCalls;

    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String v) { userAgent = v; }
    public long getThreadCnt() { return threadCnt; }
    public void setThreadCnt(long v) { threadCnt = v; }
    public boolean getMainThreadOnly() { return mainThreadOnly; }
    public void setMainThreadOnly(boolean v) { mainThreadOnly = v; }
    public long getMaxCalls() { return maxCalls; }
    public void setMaxCalls(long v) { maxCalls = v; }
}
