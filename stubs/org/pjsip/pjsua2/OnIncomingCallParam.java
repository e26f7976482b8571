// Stands in for pjsua2's OnIncomingCallParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;
    private final SipRxData rdata;

    OnIncomingCallParam(int callId, String wholeMsg) {
        this.callId = callId;
        this.rdata = new SipRxData(wholeMsg);
    }

    public int getCallId() { return callId; }
    public SipRxData getRdata() { return rdata; }
}
