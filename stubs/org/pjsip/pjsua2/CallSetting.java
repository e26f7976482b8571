// Stands in for pjsua2's CallSetting (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

public class CallSetting {
    private long videoCount;
    private long flag;

    public long getVideoCount() { return videoCount; }
    public void setVideoCount(long v) { videoCount = v; }
    public long getFlag() { return flag; }
    public void setFlag(long v) { flag = v; }
}
