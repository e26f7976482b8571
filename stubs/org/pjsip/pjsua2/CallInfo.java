// Stands in for pjsua2's CallInfo (SWIG wrapper of pjsip's native SIP stack); a snapshot taken by Call.getInfo().
package org.pjsip.pjsua2;

public class CallInfo {
    private final int state, lastStatusCode;
    private final String callIdString, remoteUri;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(int state, int lastStatusCode, String callIdString, String remoteUri) {
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.callIdString = callIdString;
        this.remoteUri = remoteUri;
    }

    public int getState() { return state; }
    public int getLastStatusCode() { return lastStatusCode; }
    public String getCallIdString() { return callIdString; }
    public String getRemoteUri() { return remoteUri; }
    public CallMediaInfoVector getMedia() { return media; }
    public void delete() {}
}
