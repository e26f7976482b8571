// Stands in for pjsua2's TsxStateEventSrc (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class TsxStateEventSrc {
    private final SipRxData rdata;

    TsxStateEventSrc(SipRxData rdata) { this.rdata = rdata; }

    public SipRxData getRdata() { return rdata; }
}
