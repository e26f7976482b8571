// Stands in for pjsua2's OnRegStateParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final int code;
    private final String reason;

    OnRegStateParam(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() { return code; }
    public String getReason() { return reason; }
}
