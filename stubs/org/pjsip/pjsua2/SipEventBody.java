// Stands in for pjsua2's SipEventBody (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class SipEventBody {
    private final TsxStateEvent tsxState;

    SipEventBody(TsxStateEvent tsxState) { this.tsxState = tsxState; }

    public TsxStateEvent getTsxState() { return tsxState; }
}
