// Stands in for pjsua2's pjsua_call_flag (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjsua_call_flag {
    public final static int PJSUA_CALL_UNHOLD = 1;
}
