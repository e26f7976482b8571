// Stands in for pjsua2's OnCallStateParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class OnCallStateParam {
    private final SipEvent e;

    OnCallStateParam(SipEvent e) { this.e = e; }

    public SipEvent getE() { return e; }
}
