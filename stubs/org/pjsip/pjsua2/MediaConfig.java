// Stands in for pjsua2's MediaConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

/**
 * Fields start at zero here; pjsua2 starts them at non-zero library defaults.
 */
public class MediaConfig {
    private long clockRate;
    private boolean noVad;
    private long ecTailLen;
    private int sndAutoCloseTime;
    private long ecOptions;

    public long getClockRate() { return clockRate; }
    public void setClockRate(long v) { clockRate = v; }
    public boolean getNoVad() { return noVad; }
    public void setNoVad(boolean v) { noVad = v; }
    public long getEcTailLen() { return ecTailLen; }
    public void setEcTailLen(long v) { ecTailLen = v; }
    public int getSndAutoCloseTime() { return sndAutoCloseTime; }
    public void setSndAutoCloseTime(int v) { sndAutoCloseTime = v; }
    public long getEcOptions() { return ecOptions; }
    public void setEcOptions(long v) { ecOptions = v; }
}
