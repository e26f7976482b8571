// Stands in for pjsua2's pjsip_transport_type_e (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    public final static int PJSIP_TRANSPORT_UDP = 1;
    public final static int PJSIP_TRANSPORT_TCP = 2;
    public final static int PJSIP_TRANSPORT_TLS = 3;
}
