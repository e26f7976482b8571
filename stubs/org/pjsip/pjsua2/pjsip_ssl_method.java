// Stands in for pjsua2's pjsip_ssl_method (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjsip_ssl_method {
    public final static int PJSIP_SSLV23_METHOD = 23;
}
