// Stands in for pjsua2's pjsip_event_id_e (SWIG enum of pjsip's native SIP stack); only the values used here.
package org.pjsip.pjsua2;

public final class pjsip_event_id_e {
    public final static int PJSIP_EVENT_TX_MSG = 2;
    public final static int PJSIP_EVENT_RX_MSG = 3;
    public final static int PJSIP_EVENT_TSX_STATE = 5;
}
