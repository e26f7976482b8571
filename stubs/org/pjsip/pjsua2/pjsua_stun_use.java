// Stands in for pjsua2's pjsua_stun_use (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjsua_stun_use {
    public final static int PJSUA_STUN_USE_DISABLED = 1;
}
