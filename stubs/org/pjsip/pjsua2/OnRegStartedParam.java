// Stands in for pjsua2's OnRegStartedParam (SWIG wrapper of pjsip's native SIP stack).
package org.pjsip.pjsua2;

public class OnRegStartedParam {
    private final boolean renew;

    OnRegStartedParam(boolean renew) { this.renew = renew; }

    public boolean getRenew() { return renew; }
}
