// Stands in for pjsua2's CallOpParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class CallOpParam {
    private int statusCode;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() {}
    /**
     * Ignored here; pjsua2 fills opt with default settings when true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {}

    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int v) { statusCode = v; }
    public CallSetting getOpt() { return opt; }
    public void delete() {}
}
