// Stands in for pjsua2's AccountRegConfig (SWIG wrapper of pjsip's native SIP stack); the fields the app sets.
package org.pjsip.pjsua2;

/**
 * Only registrarUri is read; no refresh, retry or call dropping happens, unlike pjsua2, which acts
 * on these timers.
 */
public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec;
    private long firstRetryIntervalSec;
    private long retryIntervalSec;
    private long randomRetryIntervalSec;
    private boolean dropCallsOnFail;

    public String getRegistrarUri() { return registrarUri; }
    public void setRegistrarUri(String v) { registrarUri = v; }
    public long getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(long v) { timeoutSec = v; }
    public long getFirstRetryIntervalSec() { return firstRetryIntervalSec; }
    public void setFirstRetryIntervalSec(long v) { firstRetryIntervalSec = v; }
    public long getRetryIntervalSec() { return retryIntervalSec; }
    public void setRetryIntervalSec(long v) { retryIntervalSec = v; }
    public long getRandomRetryIntervalSec() { return randomRetryIntervalSec; }
    public void setRandomRetryIntervalSec(long v) { randomRetryIntervalSec = v; }
    public boolean getDropCallsOnFail() { return dropCallsOnFail; }
    public void setDropCallsOnFail(boolean v) { dropCallsOnFail = v; }
}
